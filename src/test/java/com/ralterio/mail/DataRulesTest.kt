/*
 * Checks the data layer directly, without the UI: MailHostRepair's host rules, ClearpostDatabase
 * search terms, cache merging, and how ClearpostRepository applies rules during sendReceive. A
 * tall screen is configured and Conscrypt is turned off under Robolectric.
 */
package com.ralterio.mail

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralterio.mail.data.ClearpostDatabase
import com.ralterio.mail.data.ClearpostRepository
import com.ralterio.mail.data.MailAccount
import com.ralterio.mail.data.MailHostRepair
import com.ralterio.mail.data.MailMessage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w600dp-h3000dp")
@ConscryptMode(ConscryptMode.Mode.OFF)
class DataRulesTest {
    private val context: Application get() = ApplicationProvider.getApplicationContext()

    /**
     * The id is used both as the uid and as the timestamp, and the cache key is
     * "a1:<folder>:<id>", which matches the keys passed to `updateMessage` and `deleteMessage`.
     * The attachment flag is true only when `attachments` is non-blank.
     */
    private fun message(id: String, sender: String = "Bob", subject: String = "Plan", body: String = "Hello", read: Boolean = false, flagged: Boolean = false, attachments: String = "", folder: String = "Inbox") =
        MailMessage("a1:$folder:$id", "a1", folder, id.toLong(), sender, "${sender.lowercase()}@example.org", "alice@example.org", subject, body, id.toLong(), read, flagged, attachments.isNotBlank(), attachments, body, "", 0L)

    @Test
    fun hostRepairReplacesOnlyEmptyBareOrTruncatedHosts() {
        val domain = "example.org"
        // Empty, bare, foreign-short and truncated hosts all become "mail." plus the domain. A
        // full host elsewhere is only lower-cased and loses its trailing dot. A host already in
        // the domain, and an IP address, are left as they are.
        assertEquals("mail.example.org", MailHostRepair.repairHost("", domain))
        assertEquals("mail.example.org", MailHostRepair.repairHost("mail", domain))
        assertEquals("mail.example.org", MailHostRepair.repairHost("mail.corp", domain))
        assertEquals("mail.example.org", MailHostRepair.repairHost("mail.ex", domain))
        assertEquals("mail.other.com", MailHostRepair.repairHost("Mail.Other.com.", domain))
        assertEquals("imap.example.org", MailHostRepair.repairHost("imap.example.org", domain))
        assertEquals("127.0.0.1", MailHostRepair.repairHost("127.0.0.1", domain))
        val noDomain = MailAccount("a", "A", "alice@localhost", "alice", "", 993, "", 465)
        // An address at a host without a dot leaves the account unchanged, even though both of its
        // hosts are empty.
        assertEquals(noDomain, MailHostRepair.repair(noDomain))
    }

    @Test
    fun searchTermsFilterByKeyAndUnknownTermsFallBackToPlainText() {
        val database = ClearpostDatabase(context)
        database.upsertAccount(MailAccount("a1", "Alice", "alice@example.org", "alice", "127.0.0.1", 993, "127.0.0.1", 465))
        database.cacheMessages("a1", "Inbox", listOf(
            message("1", sender = "Bob", subject = "Plan for re:view", read = true),
            message("2", sender = "Carol", subject = "Invoice", body = "Payment due", flagged = true, attachments = "invoice.pdf\t\tapplication/pdf"),
            message("3", sender = "Dave", subject = "Lunch"),
        ))
        fun ids(query: String) = database.messages("a1", "Inbox", query).map { it.uid }.sorted()
        assertEquals(listOf(1L), ids("from:bob"))
        // Two subject terms must both match, and the colon inside "re:view" stays part of the
        // value.
        assertEquals(listOf(1L), ids("subject:plan subject:re:view"))
        assertEquals(listOf(2L), ids("body:payment"))
        assertEquals(listOf(2L), ids("file:invoice"))
        // Message 1 is read, so "is:unread" gives 2 and 3.
        assertEquals(listOf(2L, 3L), ids("is:unread"))
        assertEquals(listOf(2L), ids("is:flagged has:attachments"))
        // Terms of different kinds combine, each narrowing the result.
        assertEquals(listOf(3L), ids("from:dave is:unread"))
        assertEquals(listOf(3L), ids("Lunch"))
        // An unknown key is searched as plain text, "colour:red", and matches nothing.
        assertEquals(emptyList<Long>(), ids("colour:red"))
        // `unreadOnly` filters even when the query is empty.
        assertEquals(listOf(2L, 3L), database.messages("a1", "Inbox", "", unreadOnly = true).map { it.uid }.sorted())
    }

    @Test
    fun cachingKeepsLocalMarksAndSkipsLocallyDeletedMail() {
        val database = ClearpostDatabase(context)
        database.upsertAccount(MailAccount("a1", "Alice", "alice@example.org", "alice", "127.0.0.1", 993, "127.0.0.1", 465))
        database.cacheMessages("a1", "Inbox", listOf(message("1"), message("2")))
        // Local read and flag marks, plus a local delete, come before a full refresh of the
        // folder.
        database.updateMessage("a1:Inbox:1", read = true, flagged = true)
        database.deleteMessage("a1:Inbox:2")
        database.cacheMessages("a1", "Inbox", listOf(message("1"), message("2"), message("3")), replaceFolder = true)
        val cached = database.messages("a1", "Inbox", "").associateBy { it.uid }
        // The locally deleted message 2 is not added back, message 3 is added, message 1 keeps its
        // local marks, and the delete is still counted once.
        assertEquals(setOf(1L, 3L), cached.keys)
        assertEquals(true to true, cached.getValue(1L).read to cached.getValue(1L).flagged)
        assertEquals(1, database.deletedMessageCount("a1"))
    }

    @Test
    fun enabledRulesMoveMatchingMailToTheirFolders() = runBlocking {
        val repository = ClearpostRepository(context)
        repository.database.cacheMessages("a1", "Inbox", listOf(
            message("1", sender = "Bob"),
            message("2", sender = "Carol", subject = "Invoice 7"),
            message("3", sender = "Dave", body = "About project x"),
            message("4", sender = "Erin", subject = "Spam offer"),
            message("5", sender = "Fay", subject = "Slides"),
        ))
        // Matching ignores case. "spam" goes to Junk, and a free folder name is capitalised
        // ("Project x", "Presentations"). The "subject offer" rule has no "contains" and moves
        // nothing, which is why message 4 stays put and only 4 of 5 rules act.
        repository.saveRule("Bob", "from contains BOB", "Move to archive")
        repository.saveRule("Bills", "subject contains invoice", "move to spam")
        repository.saveRule("Project", "body contains project x", "move to project x")
        repository.saveRule("No needle", "subject offer", "trash")
        repository.saveRule("Talks", "subject contains slides", "move to presentations")
        val result = repository.sendReceive()
        val folders = repository.database.latestMessages().associate { it.uid to it.folder }
        assertEquals(mapOf(1L to "Archive", 2L to "Junk", 3L to "Project x", 4L to "Inbox", 5L to "Presentations"), folders)
        assertEquals("No accounts configured; 4 rule actions", result.detail)
    }
}

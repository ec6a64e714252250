/*
 * Runs the mail tab against GreenMail's IMAP. It covers the account and folder choosers, plain and
 * key search, advanced search, opening a message, single and bulk actions, emptying trash, and
 * starting a reply, forward, event, contact or rule from a message. Local actions change the list
 * at once. The tests then run Send/receive and read GreenMail's folders directly to confirm the
 * server followed.
 */
package com.ralterio.mail

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.ralterio.mail.data.ClearpostDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MailTabTest : AppTestBase() {
    /**
     * Each pair is (subject, sender), and the body is "About <subject>". After syncing, every
     * subject must be listed before the test goes on.
     */
    private fun synced(vararg mail: Pair<String, String>) {
        seedAccount()
        mail.forEach { (subject, from) -> deliver(subject, body = "About $subject", from = from) }
        launch()
        click("Send/receive")
        mail.forEach { waitForText(it.first) }
    }

    /**
     * Server folder contents are read straight from GreenMail, not through the app.
     */
    private fun serverSubjects(folder: String) =
        greenMail.managers.imapHostManager.getFolder(greenMail.userManager.getUser("alice@example.org"), folder).messages.map { it.mimeMessage.subject }

    private fun shown(subject: String) = !hasNoText(subject)

    /**
     * Index 0 takes the first text input on screen as the search field.
     */
    private fun searchField() = compose.onAllNodes(hasSetTextAction())[0]


    @Test
    fun accountAndFolderChoosersPickWhatIsListed() {
        synced("Plan" to "bob@example.org")
        click("Archive")
        waitForText("No cached messages in this view.")
        click("Inbox")
        waitForText("Plan")
        click("alice@example.org")
        waitForText("Plan")
        click("All accounts")
        waitForText("Plan")
    }

    @Test
    fun searchFieldTakesPlainTextAndKeyTerms() {
        synced("Plan" to "bob@example.org", "Invoice" to "carol@example.org")
        type("Search mail", "from:carol")
        // The list is polled until the other sender's message is hidden, then the match is
        // checked.
        waitUntil(10_000) { !shown("Plan") }
        assertTrue(shown("Invoice"))
        searchField().performTextReplacement("plan")
        waitUntil(10_000) { !shown("Invoice") }
        assertTrue(shown("Plan"))
    }

    @Test
    fun advancedSearchAddsTermsRunsSavesAndCloses() {
        synced("Plan" to "bob@example.org", "Invoice" to "carol@example.org")
        click("Advanced")
        type("From", "carol")
        // Index 1 picks the second "From" node, which should turn the typed value into a "from:"
        // term in the search field.
        click("From", index = 1)
        waitFor(hasSetTextAction() and hasText("from:carol"))
        waitUntil(10_000) { !shown("Plan") && shown("Invoice") }
        // Clearing the search field shows the full list again.
        searchField().performTextReplacement("")
        waitUntil(10_000) { shown("Plan") }
        type("From", "")
        type("Subject", "plan")
        click("Search")
        // Search runs the subject term and also closes the dialog.
        waitUntil(10_000) { shown("Plan") && !shown("Invoice") && hasNoText("Advanced search") }
        click("Advanced")
        // Reopening the dialog shows the earlier subject term.
        waitFor(hasSetTextAction() and hasText("plan"))
        click("Save")
        waitUntil(10_000) { hasNoText("Advanced search") }
        click("Advanced")
        // Index 1 picks the dialog's Trash option, which switches to Trash, where "Empty trash" is
        // offered.
        click("Trash", index = 1)
        waitForText("Empty trash")
    }

    @Test
    fun openingShowsTheMessageAndMarksItReadOnTheServer() {
        synced("Plan" to "bob@example.org")
        click("Plan")
        waitForText("From: Bob <bob@example.org>")
        waitForText("About Plan")
        click("Close")
        waitUntil(10_000) { hasNoText("From: Bob <bob@example.org>") }
        click("Settings")
        // Opening the message queued a server read mark that has not been tried yet. The next
        // Send/receive should clear it from the queue.
        waitForText("read true in Inbox: pending, 0 attempts")
        click("Mail")
        click("Send/receive")
        click("Settings")
        waitForText("No pending or failed IMAP actions.")
    }

    @Test
    fun messageActionsAreCarriedOutOnTheServer() {
        synced("Plan" to "bob@example.org", "Invoice" to "carol@example.org", "Lunch" to "dave@example.org")
        click("Plan")
        click("Flag")
        waitForText("Unflag")
        click("Archive", index = 1)
        waitUntil(10_000) { !shown("Plan") }
        click("Invoice")
        click("Junk", index = 1)
        waitUntil(10_000) { !shown("Invoice") }
        click("Delete")
        waitUntil(10_000) { !shown("Lunch") }
        click("Send/receive")
        // Archive, Junk and Delete each take a message out of the inbox. After Send/receive the
        // server inbox is polled until empty, then each target folder is checked.
        waitUntil(30_000) { serverSubjects("INBOX").isEmpty() }
        assertEquals(listOf("Plan"), serverSubjects("Archive"))
        assertEquals(listOf("Invoice"), serverSubjects("Junk"))
        assertEquals(emptyList<String>(), serverSubjects("INBOX"))
    }

    @Test
    fun selectedMessagesAreMarkedMovedAndDeletedTogether() {
        synced("Plan" to "bob@example.org", "Invoice" to "carol@example.org", "Lunch" to "dave@example.org")
        waitFor(hasContentDescription("Select Plan")).performClick()
        waitFor(hasContentDescription("Select Invoice")).performClick()
        waitForText("2 selected")
        click("Read")
        waitUntil(10_000) { hasNoText("2 selected") }
        // Bulk "Read" marks only the two selected messages in the database.
        assertEquals(mapOf("Plan" to true, "Invoice" to true, "Lunch" to false), ClearpostDatabase(context).latestMessages().associate { it.subject to it.read })
        waitFor(hasContentDescription("Select Plan")).performClick()
        click("Junk", index = 1)
        waitUntil(10_000) { !shown("Plan") }
        waitFor(hasContentDescription("Select Lunch")).performClick()
        click("Delete selected")
        waitUntil(10_000) { !shown("Lunch") }
        waitFor(hasContentDescription("Select Invoice")).performClick()
        // Clear drops the selection without acting, so that message stays in the server inbox.
        click("Clear")
        waitUntil(10_000) { hasNoText("1 selected") }
        click("Send/receive")
        waitUntil(30_000) { serverSubjects("INBOX") == listOf("Invoice") }
        assertEquals(listOf("Plan"), serverSubjects("Junk"))
        assertEquals(listOf("Invoice"), serverSubjects("INBOX"))
    }

    @Test
    fun emptyTrashEmptiesLocalAndServerTrash() {
        // A message is put straight into the server's Trash before the sync, so the app first
        // learns of it from the server.
        greenMail.managers.imapHostManager.getFolder(greenMail.userManager.getUser("alice@example.org"), "Trash")
            .appendMessage(javax.mail.internet.MimeMessage(javax.mail.Session.getInstance(java.util.Properties())).apply { subject = "Old"; setText("x"); saveChanges() }, javax.mail.Flags(), java.util.Date())
        synced("Plan" to "bob@example.org")
        click("Trash")
        waitForText("Old")
        click("Empty trash")
        // Only the one Trash message is removed, and the server's Trash ends up empty.
        waitForText("Emptied trash: 1 message removed.")
        assertEquals(emptyList<String>(), serverSubjects("Trash"))
    }

    @Test
    fun replyForwardCalendarContactAndRuleStartFromTheMessage() {
        synced("Plan" to "bob@example.org")
        click("Plan")
        click("Reply all")
        waitFor(hasSetTextAction() and hasText("Re: Plan"))
        waitFor(hasSetTextAction() and hasText("bob@example.org"))
        // Reply all prefills the subject and the sender and quotes the body with "> ".
        waitFor(hasSetTextAction() and hasText("> About Plan", substring = true))
        click("Close")
        click("Forward")
        waitFor(hasSetTextAction() and hasText("Fwd: Plan"))
        click("Close")
        // Index 1 picks the message's Calendar action, which opens an event form titled with the
        // subject; saving it links the event to the mail.
        click("Calendar", index = 1)
        waitFor(hasSetTextAction() and hasText("Plan"))
        click("Save")
        waitForText("Linked mail item")
        click("Mail")
        click("Contact")
        waitFor(hasSetTextAction() and hasText("bob@example.org"))
        click("Close")
        click("Mail")
        click("Rule")
        // The Rule action starts with a "from contains" condition built from the sender's address.
        waitFor(hasSetTextAction() and hasText("from contains bob@example.org"))
    }
}

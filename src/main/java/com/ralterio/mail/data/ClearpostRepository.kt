/*
 * Puts the mail database, the credential store, the sync engine and the device calendar bridge
 * behind suspend functions that each switch to Dispatchers.IO. Both send/receive paths, snapshot
 * and the account test first re-derive mail hosts from account email domains. The send/receive
 * paths then sync, repair stored message text and run the enabled local rules. Message edits
 * change the local row and queue a remote action only when the server copy would differ. Outbox,
 * remote-action, calendar, contact and rule calls mostly pass straight through to the database.
 */
package com.ralterio.mail.data

import android.content.Context
import com.ralterio.mail.security.CredentialStore
import com.ralterio.mail.sync.CalendarSyncResult
import com.ralterio.mail.sync.DeviceCalendarBridge
import com.ralterio.mail.sync.MailSyncEngine
import com.ralterio.mail.sync.SyncResult
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * One instance builds its own database, credential store, sync engine and calendar bridge, and
 * they all share that one database.
 */
class ClearpostRepository(context: Context) {
    /**
     * Only the application context is kept, so the repository does not hold on to the Context
     * passed in.
     */
    private val appContext = context.applicationContext
    internal val database = ClearpostDatabase(appContext)
    internal val credentialStore = CredentialStore(appContext)
    /**
     * The sync engine gets the same database and credential store instances, so passwords saved
     * here are the ones it reads.
     */
    private val syncEngine = MailSyncEngine(appContext, database, credentialStore)
    private val deviceCalendarBridge = DeviceCalendarBridge(appContext, database)

    init {
        // Runs synchronously in the constructor, on whatever thread creates the repository, before
        // any other method can be called.
        ReleaseMigrationBridge.run(appContext, database, credentialStore)
    }

    /**
     * The host and text repairs run before the read, so the returned state already shows repaired
     * values.
     */
    suspend fun snapshot(): DashboardState = withContext(Dispatchers.IO) {
        repairTruncatedMailHosts()
        database.repairMessageTextArtifacts()
        database.snapshot()
    }
    suspend fun messages(accountId: String?, folder: String, query: String, unreadOnly: Boolean = false, attachmentsOnly: Boolean = false, flaggedOnly: Boolean = false): List<MailMessage> = withContext(Dispatchers.IO) {
        database.messages(accountId.orEmpty(), folder, query, unreadOnly = unreadOnly, attachmentsOnly = attachmentsOnly, flaggedOnly = flaggedOnly)
    }
    suspend fun message(id: String): MailMessage? = withContext(Dispatchers.IO) { database.message(id) }

    suspend fun addAccount(id: String = "", name: String, email: String, username: String, password: String, imapHost: String, imapPort: Int, smtpHost: String, smtpPort: Int): MailAccount = withContext(Dispatchers.IO) {
        // A blank id makes a new account id; passing an existing id overwrites that account
        // through the upsert.
        val accountId = id.ifBlank { ClearpostDatabase.newId("account") }
        // Email, username and both hosts are trimmed, and the hosts are passed through
        // MailHostRepair before saving; name and password are kept as given.
        val account = MailHostRepair.repair(MailAccount(accountId, name, email.trim(), username.trim(), imapHost.trim(), imapPort, smtpHost.trim(), smtpPort))
        database.upsertAccount(account)
        // The password goes to the credential store under the account id, not into the account
        // row.
        credentialStore.savePassword(account.id, password)
        account
    }

    /**
     * The attachment's bytes, fetched from the IMAP server into the app's cache when first asked for.
     */
    suspend fun attachmentFile(messageId: String, name: String): File = withContext(Dispatchers.IO) {
        // Throws instead of returning null, so callers must handle a message or account that
        // vanished after being listed.
        val message = database.message(messageId) ?: throw IllegalStateException("Message no longer cached")
        val account = database.accounts().firstOrNull { it.id == message.accountId } ?: throw IllegalStateException("Account not found")
        syncEngine.fetchAttachment(account, message, name)
    }

    suspend fun deleteAccount(accountId: String): Unit = withContext(Dispatchers.IO) {
        database.deleteAccount(accountId)
        credentialStore.remove(accountId)
    }

    suspend fun sendReceive(): SyncResult = withContext(Dispatchers.IO) {
        repairTruncatedMailHosts()
        val result = syncEngine.syncAll()
        database.repairMessageTextArtifacts()
        val ruleChanges = applyLocalRules()
        // The rule count is appended to the sync detail, e.g. 1 gives "; 1 rule action" and 3
        // gives "; 3 rule actions"; with no rule changes the result is returned unchanged.
        if (ruleChanges > 0) result.copy(detail = "${result.detail}; $ruleChanges rule action${if (ruleChanges == 1) "" else "s"}") else result
    }

    suspend fun sendReceive(enabledAccountIds: Set<String>): SyncResult = withContext(Dispatchers.IO) {
        repairTruncatedMailHosts()
        // An empty set returns an all-zero result without contacting any server; host repair has
        // already run by then.
        if (enabledAccountIds.isEmpty()) return@withContext SyncResult("No accounts enabled for sync", 0, 0, 0, 0, 0)
        // Ids with no matching account are dropped silently.
        val accounts = database.accounts().filter { it.id in enabledAccountIds }
        val result = syncEngine.syncAccounts(accounts)
        database.repairMessageTextArtifacts()
        val ruleChanges = applyLocalRules()
        if (ruleChanges > 0) result.copy(detail = "${result.detail}; $ruleChanges rule action${if (ruleChanges == 1) "" else "s"}") else result
    }

    suspend fun testAccount(accountId: String): String = withContext(Dispatchers.IO) {
        repairTruncatedMailHosts()
        val account = database.accounts().firstOrNull { it.id == accountId } ?: return@withContext "Account not found"
        val report = syncEngine.testAccount(account)
        // The first line containing FAILED or Password missing, in any case, decides the outcome;
        // the full report is returned either way.
        val failureLine = report.lineSequence().firstOrNull {
            it.contains("FAILED", ignoreCase = true) || it.contains("Password missing", ignoreCase = true)
        }
        val health = if (failureLine == null) {
            "Account test passed: IMAP and SMTP connectivity verified."
        } else {
            "Account test failed: ${failureLine.take(220)}"
        }
        // A passing test stores the current time, a failing one stores 0, and the failure line is
        // cut to 220 characters.
        database.updateAccountHealth(account.id, health, if (failureLine == null) System.currentTimeMillis() else 0L)
        report
    }

    /**
     * Returns null both when the message is missing and after an update.
     */
    suspend fun markRead(id: String, read: Boolean): String? = withContext(Dispatchers.IO) {
        val message = database.message(id) ?: return@withContext null
        database.updateMessage(id, read = read)
        // Compares with the row read before the update, so marking an already-read message read
        // queues nothing.
        if (message.read != read) {
            database.enqueueRemoteAction(message, "read", if (read) "true" else "false")
        }
        null
    }

    suspend fun toggleFlag(id: String, flagged: Boolean): Unit = withContext(Dispatchers.IO) {
        val message = database.message(id) ?: return@withContext
        database.updateMessage(id, flagged = flagged)
        if (message.flagged != flagged) {
            database.enqueueRemoteAction(message, "flagged", if (flagged) "true" else "false")
        }
    }

    suspend fun moveMessage(id: String, folder: String): Unit = withContext(Dispatchers.IO) {
        val message = database.message(id) ?: return@withContext
        // Only moves to the standard server folders are mirrored remotely
        if (folder != message.folder && folder in setOf("Archive", "Junk", "Trash")) {
            // The action is queued before the local folder changes, so it receives the message as
            // it was in its old folder.
            database.enqueueRemoteAction(message, "move", folder)
        }
        database.updateMessage(id, folder = folder)
    }

    suspend fun deleteMessage(id: String): Unit = withContext(Dispatchers.IO) {
        val message = database.message(id) ?: return@withContext
        // Queued first because the message row no longer exists after the delete below.
        database.enqueueRemoteAction(message, "delete")
        database.deleteMessage(id)
    }

    suspend fun queueMessage(accountId: String, to: String, subject: String, body: String, attachments: List<String> = emptyList(), cc: String = "", bcc: String = "", bodyFormat: String = "plain", id: String = ClearpostDatabase.newId("outbox"), status: String = "queued", scheduledAt: Long = 0L): Unit = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        // Attachment paths are stored as one newline-joined string, and both timestamps get the
        // same current time.
        database.enqueueOutbox(OutboxItem(id, accountId, to, cc, bcc, subject, body, bodyFormat, attachments.joinToString("\n"), scheduledAt, status, "", now, now))
    }

    suspend fun retryOutbox(id: String): Unit = withContext(Dispatchers.IO) { database.updateOutboxStatus(id, "queued", "") }
    suspend fun deleteOutbox(id: String): Unit = withContext(Dispatchers.IO) { database.deleteOutbox(id) }
    suspend fun retryRemoteAction(id: String): Unit = withContext(Dispatchers.IO) { database.retryRemoteAction(id) }
    suspend fun deleteRemoteAction(id: String): Unit = withContext(Dispatchers.IO) { database.deleteRemoteAction(id) }
    suspend fun emptyTrash(accountId: String): Int = withContext(Dispatchers.IO) {
        // The server trash is emptied only when the account exists locally; local Trash rows are
        // deleted either way and their count is returned.
        database.accounts().firstOrNull { it.id == accountId }?.let { syncEngine.emptyRemoteTrash(it) }
        database.deleteMessagesInFolder(accountId, "Trash")
    }

    suspend fun markMessages(ids: Collection<String>, read: Boolean): List<String> = withContext(Dispatchers.IO) {
        // Returns ids that were not found, e.g. asking for a and b when b is gone gives [b].
        ids.mapNotNull { id ->
            val message = database.message(id) ?: return@mapNotNull id
            database.updateMessage(id, read = read)
            if (message.read != read) database.enqueueRemoteAction(message, "read", if (read) "true" else "false")
            null
        }
    }

    suspend fun moveMessages(ids: Collection<String>, folder: String): Unit = withContext(Dispatchers.IO) {
        ids.forEach { id ->
            val message = database.message(id) ?: return@forEach
            if (folder != message.folder && folder in setOf("Archive", "Junk", "Trash")) {
                database.enqueueRemoteAction(message, "move", folder)
            }
            database.updateMessage(id, folder = folder)
        }
    }

    suspend fun deleteMessages(ids: Collection<String>): Unit = withContext(Dispatchers.IO) {
        ids.forEach { id ->
            val message = database.message(id) ?: return@forEach
            database.enqueueRemoteAction(message, "delete")
            database.deleteMessage(id)
        }
    }

    /**
     * By default an event ends 3,600,000 ms, one hour, after it starts; blank type, recurrence and
     * status fall back to meeting, none and confirmed.
     */
    suspend fun saveCalendarEvent(title: String, startsAt: Long, endsAt: Long = startsAt + 3_600_000, type: String = "meeting", location: String = "", attendees: String = "", notes: String = "", sourceMessageId: String = "", reminderMinutes: Int = 10, recurrence: String = "none", status: String = "confirmed", id: String = ClearpostDatabase.newId("event")): Unit = withContext(Dispatchers.IO) {
        database.saveCalendarEvent(CalendarEvent(id, title, startsAt, endsAt, type.ifBlank { "meeting" }, location, attendees, notes, sourceMessageId, reminderMinutes, recurrence.ifBlank { "none" }, status.ifBlank { "confirmed" }))
    }

    suspend fun deviceCalendars(): List<DeviceCalendar> = withContext(Dispatchers.IO) {
        deviceCalendarBridge.calendars()
    }

    suspend fun syncDeviceCalendar(calendarId: String, pastDays: Int = 1, futureDays: Int = 365): CalendarSyncResult = withContext(Dispatchers.IO) {
        deviceCalendarBridge.sync(calendarId, pastDays, futureDays)
    }

    suspend fun deleteCalendarEvent(id: String, deleteLinkedDeviceEvent: Boolean = true): Boolean = withContext(Dispatchers.IO) {
        val event = database.calendarEvent(id)
        // The device event is deleted only when asked and the local event exists; the local row is
        // deleted regardless and the device outcome is returned.
        val deletedDevice = deleteLinkedDeviceEvent && event != null && deviceCalendarBridge.deleteLinkedEvent(event)
        database.deleteCalendarEvent(id)
        deletedDevice
    }
    /**
     * A blank name becomes the text before the @ in the email.
     */
    suspend fun saveContact(name: String, email: String, phone: String = "", company: String = "", groupName: String = "", notes: String = "", id: String = ClearpostDatabase.newId("contact")): Unit = withContext(Dispatchers.IO) { database.saveContact(ContactCard(id, name.ifBlank { email.substringBefore("@") }, email, phone, company, groupName, notes)) }
    suspend fun deleteContact(id: String): Unit = withContext(Dispatchers.IO) { database.deleteContact(id) }
    suspend fun dedupeContacts(): Int = withContext(Dispatchers.IO) {
        // Contacts are grouped by trimmed, lowercased email; contacts with a blank email are left
        // alone. The first contact of each group keeps its id and takes the first
        // non-blank value of each field. Distinct notes are joined by newlines.
        val grouped = database.contacts().filter { it.email.isNotBlank() }.groupBy { it.email.trim().lowercase(Locale.ROOT) }
        // Counts removed duplicates, e.g. three contacts sharing one email give 2.
        var merged = 0
        grouped.values.forEach { contacts ->
            if (contacts.size > 1) {
                val first = contacts.first()
                val combined = first.copy(
                    name = contacts.map { it.name }.firstOrNull { it.isNotBlank() } ?: first.name,
                    phone = contacts.map { it.phone }.firstOrNull { it.isNotBlank() } ?: "",
                    company = contacts.map { it.company }.firstOrNull { it.isNotBlank() } ?: "",
                    groupName = contacts.map { it.groupName }.firstOrNull { it.isNotBlank() } ?: "",
                    notes = contacts.map { it.notes }.filter { it.isNotBlank() }.distinct().joinToString("\n")
                )
                database.saveContact(combined)
                contacts.drop(1).forEach {
                    database.deleteContact(it.id)
                    merged++
                }
            }
        }
        merged
    }
    /**
     * Blank fields get default text, and a saved rule is always enabled.
     */
    suspend fun saveRule(name: String, condition: String, action: String, id: String = ClearpostDatabase.newId("rule")): Unit = withContext(Dispatchers.IO) { database.saveRule(RuleCard(id, name.ifBlank { "New rule" }, condition.ifBlank { "from contains sender" }, action.ifBlank { "move to folder" }, true)) }
    suspend fun deleteRule(id: String): Unit = withContext(Dispatchers.IO) { database.deleteRule(id) }

    private fun applyLocalRules(): Int {
        // Only enabled rules run, over the latest 500 messages, and rule moves change local rows
        // only; no remote action is queued.
        val rules = database.rules().filter { it.enabled }
        if (rules.isEmpty()) return 0
        var changed = 0
        // Read once, so every rule sees the folders as they were before any rule ran; a message
        // matched by two rules is moved and counted twice and ends in the later rule's folder.
        val messages = database.latestMessages(500)
        rules.forEach { rule ->
            val folder = destinationFolder(rule.action) ?: return@forEach
            messages
                .filter { ruleMatches(rule.condition, it) && it.folder != folder }
                .forEach { message ->
                    database.updateMessage(message.id, folder = folder)
                    changed += 1
                }
        }
        return changed
    }

    suspend fun deletedTombstoneCount(accountId: String = ""): Int = withContext(Dispatchers.IO) {
        database.deletedMessageCount(accountId)
    }

    // Re-derives mail hosts for accounts whose email has a usable domain
    private fun repairTruncatedMailHosts() {
        database.accounts().forEach { account ->
            val domain = account.email.substringAfter("@", "").trim()
            // The domain needs a dot, so an email ending in @localhost or with no @ is left
            // untouched.
            if (domain.isBlank() || "." !in domain) return@forEach
            val repaired = MailHostRepair.repair(account)
            // Writes only when a host actually changes, and sets the health text so the repair is
            // visible.
            if (repaired.imapHost != account.imapHost || repaired.smtpHost != account.smtpHost) {
                database.upsertAccount(
                    account.copy(
                        imapHost = repaired.imapHost,
                        smtpHost = repaired.smtpHost,
                        health = "Repaired mail host from account email domain"
                    )
                )
            }
        }
    }

    /**
     * Keywords are whole words, checked in this order, so an action naming both archive and trash
     * gives Archive. Otherwise the letters after "move to" become the folder with a capital first
     * letter, e.g. "move to project x" gives "Project x" and "move to presentations" gives
     * "Presentations".
     */
    private fun destinationFolder(action: String): String? {
        val lower = action.lowercase(Locale.ROOT)
        // Splits on every run of non-letters, so "auto-archive" yields the words auto and archive
        // and gives Archive.
        val words = lower.split(Regex("[^\\p{L}]+"))
        return when {
            "archive" in words -> "Archive"
            "junk" in words || "spam" in words -> "Junk"
            "trash" in words || "delete" in words -> "Trash"
            "sent" in words -> "Sent"
            else -> {
                // Matches the lowercased text, so the folder keeps only its first letter
                // capitalised; digits end the capture, e.g. "move to folder 2" gives "Folder", and
                // no letters after "move to" gives null.
                Regex("""move to\s+([a-zA-Z ]+)""").find(lower)?.groupValues?.getOrNull(1)?.trim()?.replaceFirstChar { char -> char.uppercase(Locale.ROOT) }
            }
        }
    }

    private fun ruleMatches(condition: String, message: MailMessage): Boolean {
        val lower = condition.lowercase(Locale.ROOT)
        // The needle is everything after the first "contains"; with none, or nothing after it, the
        // rule never matches.
        val needle = lower.substringAfter("contains", "").trim()
        if (needle.isBlank()) return false
        return when {
            // "subject contains invoice" gives needle invoice and checks only the subject; a from
            // rule checks address and display name, e.g. the default "from contains sender"
            // matches senders containing sender.
            lower.startsWith("from") -> message.senderEmail.contains(needle, ignoreCase = true) || message.sender.contains(needle, ignoreCase = true)
            lower.startsWith("subject") -> message.subject.contains(needle, ignoreCase = true)
            // Body rules also check the preview, while the fallback branch checks address, subject
            // and body but not the display name or preview.
            lower.startsWith("body") -> message.bodyText.contains(needle, ignoreCase = true) || message.preview.contains(needle, ignoreCase = true)
            else -> message.senderEmail.contains(needle, ignoreCase = true) || message.subject.contains(needle, ignoreCase = true) || message.bodyText.contains(needle, ignoreCase = true)
        }
    }
}

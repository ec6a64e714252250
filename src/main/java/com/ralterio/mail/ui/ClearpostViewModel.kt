/*
 * Holds the state of the mail, calendar, contacts, rules and settings screens in one
 * ClearpostUiState flow and turns user actions into repository calls. Most actions run through
 * launch, which catches failures into the status line, change the data through the repository and
 * then call refresh, which reloads the snapshot and the filtered message list and rebuilds the
 * selection. Sheets and editors are plain flags plus drafts in the state: an edit method fills a
 * draft and opens its flag, the screen writes back through the update methods, and a save method
 * validates the draft, persists it and resets it. Switches and muted or disabled id sets are
 * written to the "clearpost.ui" preferences as well as to the state, so they are read back as
 * starting values. Attachments, calendar events and diagnostics leave the app through chooser and
 * view intents started from the application context.
 */
package com.ralterio.mail.ui

import android.app.Application
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.Settings
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ralterio.mail.data.CalendarEvent
import com.ralterio.mail.data.ClearpostDatabase
import com.ralterio.mail.data.ClearpostRepository
import com.ralterio.mail.data.ContactCard
import com.ralterio.mail.data.MailAccount
import com.ralterio.mail.data.MailMessage
import com.ralterio.mail.data.OutboxItem
import com.ralterio.mail.data.RuleCard
import com.ralterio.mail.data.runAddAccount
import com.ralterio.mail.sync.AndroidPowerPolicy
import com.ralterio.mail.sync.ClearpostSyncWorker
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Shared by the parser, the formatter and the error text of saveCalendarEvent, so the hint shown
 * to the user always names the pattern that parsing expects.
 */
private const val TIME_FORMAT = "yyyy-MM-dd HH:mm"

/**
 * Reads "yyyy-MM-dd HH:mm" in the device's time zone; text that is not such a time gives 0.
 */
fun parseScheduledTime(text: String): Long =
    runCatching { SimpleDateFormat(TIME_FORMAT, Locale.US).apply { isLenient = false }.parse(text.trim())!!.time }.getOrDefault(0L)

/**
 * Formats in the device's default time zone, the same one parseScheduledTime reads in, so a
 * formatted value parses back to the same minute; seconds and milliseconds are dropped.
 */
fun formatEventTime(millis: Long): String = SimpleDateFormat(TIME_FORMAT, Locale.US).format(millis)

/**
 * Every state change goes through mutableUi, so the screen always sees one consistent
 * ClearpostUiState.
 */
class ClearpostViewModel(application: Application) : AndroidViewModel(application) {
    // Exposed inside the module together with mutableUi and launch, so code outside this class can
    // reach the same repository, state and error handling.
    internal val repository = ClearpostRepository(application)
    // The switches and id sets read here are written back by setSwitch and setKeys, and
    // lastSaveFolder by saveAttachments.
    private val preferences = application.getSharedPreferences("clearpost.ui", Context.MODE_PRIVATE)
    // The starting state takes every switch and id set from preferences, with all switches on and
    // all sets empty when nothing was saved yet, and asks the power policy for a warning once, at
    // creation.
    internal val mutableUi = MutableStateFlow(
        ClearpostUiState(
            notificationsEnabled = preferences.getBoolean("notificationsEnabled", true),
            syncNotificationsEnabled = preferences.getBoolean("syncNotificationsEnabled", true),
            calendarNotificationsEnabled = preferences.getBoolean("calendarNotificationsEnabled", true),
            backgroundSyncEnabled = preferences.getBoolean("backgroundSyncEnabled", true),
            safeHtml = preferences.getBoolean("safeHtml", true),
            disabledAccountIds = preferences.getStringSet("disabledAccountIds", emptySet()).orEmpty(),
            mutedAccountIds = preferences.getStringSet("mutedAccountIds", emptySet()).orEmpty(),
            mutedFolderKeys = preferences.getStringSet("mutedFolderKeys", emptySet()).orEmpty(),
            powerPolicyWarning = AndroidPowerPolicy.syncWarning(application),
        ),
    )
    // Always the application context, so intents started with it need FLAG_ACTIVITY_NEW_TASK,
    // which startActivity adds.
    private val context: Context get() = getApplication()

    /** One refresh at a time, so an earlier, slower one can't overwrite a later one's lists. */
    private val refreshLock = Mutex()

    // The first load runs as soon as the view model exists; until it ends the state holds the
    // initial snapshot and an empty list.
    init {
        launch { refresh() }
    }

    // Reads and writes the value in two steps, so two changes are only both kept when they do not
    // interleave; callers on the main thread run one after another.
    private fun update(change: (ClearpostUiState) -> ClearpostUiState) {
        mutableUi.value = change(mutableUi.value)
    }

    /** Runs a user action; a failure ends up in the status line. */
    internal fun launch(block: suspend () -> Unit) {
        // Runs in viewModelScope, so the block is cancelled when the view model is cleared.
        viewModelScope.launch {
            try {
                block()
            } catch (error: Exception) {
                // Clears loading too, so a failed send/receive or account test does not leave the
                // spinner on; a message-less error shows its class name instead.
                update { it.copy(loading = false, status = "Failed: ${error.message ?: error.javaClass.simpleName}") }
            }
        }
    }

    private fun startActivity(intent: Intent) {
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    // Reads the filters once at the start, then loads the snapshot, the filtered messages and the
    // tombstone count; the lock makes refreshes queue behind each other instead of overlapping.
    suspend fun refresh() = refreshLock.withLock {
        val state = mutableUi.value
        val snapshot = repository.snapshot()
        val messages = repository.messages(state.selectedAccountId.ifBlank { null }, state.folder, state.query, state.unreadOnly, state.attachmentsOnly, state.flaggedOnly)
        val tombstones = repository.deletedTombstoneCount()
        // Works on the current value rather than the state read at the start, so fields changed
        // while the lists loaded, such as the tab or a draft, are kept.
        update { current ->
            current.copy(
                snapshot = snapshot,
                messages = messages,
                selectedMessage = current.selectedMessage?.let { open -> messages.firstOrNull { it.id == open.id } ?: snapshot.messages.firstOrNull { it.id == open.id } },
                selectedMessageIds = current.selectedMessageIds.filter { id -> messages.any { it.id == id } }.toSet(),
                deletedTombstoneCount = tombstones,
            )
        }
    }

    /** Closes the open sheet, editor or message; false when nothing was open. */
    fun handleSystemBack(): Boolean {
        val state = mutableUi.value
        val closed = when {
            state.showCompose -> state.copy(showCompose = false)
            state.showAddAccount -> state.copy(showAddAccount = false)
            state.showCalendarEditor -> state.copy(showCalendarEditor = false)
            state.showContactEditor -> state.copy(showContactEditor = false)
            state.showRuleEditor -> state.copy(showRuleEditor = false)
            state.showAdvancedSearch -> state.copy(showAdvancedSearch = false)
            // Checked last, so with a sheet open over an open message, Back closes the sheet first
            // and the message only on the next press.
            state.selectedMessage != null -> state.copy(selectedMessage = null)
            else -> return false
        }
        mutableUi.value = closed
        return true
    }

    fun selectTab(tab: AppTab) {
        update { it.copy(tab = tab) }
        // Calendars are read only when the tab is picked, not at startup.
        if (tab == AppTab.Calendar) launch { loadDeviceCalendars() }
    }

    fun openFromNotification(folder: String) {
        // Clears the open message and selection, since both belong to the folder being left.
        update { it.copy(tab = AppTab.Mail, folder = folder, selectedMessage = null, selectedMessageIds = emptySet()) }
        launch { refresh() }
    }

    // Mail tab

    fun selectAccount(accountId: String) {
        update { it.copy(selectedAccountId = accountId, selectedMessage = null, selectedMessageIds = emptySet()) }
        launch { refresh() }
    }

    fun selectFolder(folder: String) {
        update { it.copy(folder = folder, selectedMessage = null, selectedMessageIds = emptySet()) }
        launch { refresh() }
    }

    fun search(query: String) {
        update { it.copy(query = query) }
        launch { refresh() }
    }

    fun sendReceive() = launch { runSendReceive() }

    suspend fun runSendReceive() {
        update { it.copy(loading = true, status = "Send/receive running...") }
        val disabled = mutableUi.value.disabledAccountIds
        // Reads the account list on the IO dispatcher, then keeps the ids that are not in the
        // disabled set; with every account disabled the set passed on is empty.
        val enabled = withContext(Dispatchers.IO) { repository.database.accounts() }.map { it.id }.filter { it !in disabled }.toSet()
        val result = repository.sendReceive(enabled)
        update { it.copy(loading = false, status = result.detail) }
        // The status is set before the reload, so it shows while refresh runs.
        refresh()
    }

    fun scheduleSendWorker(scheduledAt: Long) {
        // A time already past gives a delay below zero, which is clamped to 0 so the worker runs
        // at once.
        ClearpostSyncWorker.scheduleOneTime(context, (scheduledAt - System.currentTimeMillis()).coerceAtLeast(0L))
    }

    fun openMessage(message: MailMessage) {
        // The message is shown as read at once, before the repository write and the reload confirm
        // it.
        update { it.copy(selectedMessage = message.copy(read = true)) }
        launch {
            repository.markRead(message.id, true)
            refresh()
        }
    }

    fun closeMessage() = update { it.copy(selectedMessage = null) }

    fun toggleSelectedMessage(id: String) = update {
        // Adds the id when absent and removes it when present, so a second tap undoes the first.
        it.copy(selectedMessageIds = if (id in it.selectedMessageIds) it.selectedMessageIds - id else it.selectedMessageIds + id)
    }

    fun clearSelection() = update { it.copy(selectedMessageIds = emptySet()) }

    fun markUnread(message: MailMessage) = launch {
        repository.markRead(message.id, false)
        update { it.copy(selectedMessage = null, status = "Marked unread") }
        refresh()
    }

    fun toggleFlag(message: MailMessage) = launch {
        repository.toggleFlag(message.id, !message.flagged)
        // Keeps the open message on screen with the new flag instead of closing it, unlike
        // markUnread and moveMessage.
        update { it.copy(selectedMessage = message.copy(flagged = !message.flagged)) }
        refresh()
    }

    fun moveMessage(message: MailMessage, folder: String) = launch {
        repository.moveMessage(message.id, folder)
        update { it.copy(selectedMessage = null, status = "Moved to $folder") }
        refresh()
    }

    fun deleteMessage(message: MailMessage) = launch {
        repository.deleteMessage(message.id)
        // Closes the open message only if it is the one deleted; deleting from the list leaves
        // another open message in place.
        update { it.copy(selectedMessage = it.selectedMessage?.takeIf { open -> open.id != message.id }, status = "Message deleted") }
        refresh()
    }

    fun markSelected(read: Boolean) = launch {
        // Acts on the ids selected at the time the block runs; an empty selection is passed on
        // unchanged.
        repository.markMessages(mutableUi.value.selectedMessageIds, read)
        update { it.copy(selectedMessageIds = emptySet()) }
        refresh()
    }

    fun moveSelected(folder: String) = launch {
        repository.moveMessages(mutableUi.value.selectedMessageIds, folder)
        update { it.copy(selectedMessageIds = emptySet(), status = "Moved to $folder") }
        refresh()
    }

    fun deleteSelected() = launch {
        repository.deleteMessages(mutableUi.value.selectedMessageIds)
        update { it.copy(selectedMessageIds = emptySet(), status = "Messages deleted") }
        refresh()
    }

    /** Empties Trash of the chosen account, or of every account when none is chosen. */
    fun emptyTrash() = launch {
        val state = mutableUi.value
        // A chosen account gives a one-item list, otherwise every account in the last snapshot;
        // the counts returned per account are summed.
        val accountIds = state.selectedAccountId.takeIf { it.isNotBlank() }?.let(::listOf) ?: state.snapshot.accounts.map { it.id }
        val removed = accountIds.sumOf { repository.emptyTrash(it) }
        // One removal gives "1 message removed."; any other count, zero included, gives the
        // plural.
        update { it.copy(status = "Emptied trash: $removed message${if (removed == 1) "" else "s"} removed.") }
        refresh()
    }

    // Advanced search

    fun showAdvancedSearch(open: Boolean) = update { it.copy(showAdvancedSearch = open) }

    // Keeps the draft for the next opening of the sheet without changing the query or filters.
    fun saveSearchDraft(draft: SearchDraft) = update { it.copy(searchDraft = draft, showAdvancedSearch = false) }

    /** Adds "key:value" to the query, value taken from the draft's field of that key. */
    fun addSearchTerm(key: String, value: String) = search("${mutableUi.value.query} $key:${value.trim()}".trim())

    // Closes the sheet first, then selectFolder clears the open message and selection and reloads.
    fun searchFolder(folder: String) {
        update { it.copy(showAdvancedSearch = false) }
        selectFolder(folder)
    }

    // Builds the query only from filled fields, as "key:value" pairs joined by spaces, in the
    // order from, to, subject, body, attachment; a draft with from "ann" and subject "bill" gives
    // "from:ann subject:bill".
    fun applySearch(draft: SearchDraft) {
        val terms = listOf("from" to draft.from, "to" to draft.to, "subject" to draft.subject, "body" to draft.body, "attachment" to draft.attachment)
            .filter { it.second.isNotBlank() }
            .joinToString(" ") { "${it.first}:${it.second.trim()}" }
        // Replaces the whole query and the three filter switches, so terms typed earlier are
        // dropped.
        update {
            it.copy(searchDraft = draft, showAdvancedSearch = false, query = terms, unreadOnly = draft.unreadOnly, attachmentsOnly = draft.attachmentsOnly, flaggedOnly = draft.flaggedOnly)
        }
        launch { refresh() }
    }

    // From a message

    fun reply(message: MailMessage, all: Boolean) {
        // The own address is looked up from the message's account; with no such account it is
        // empty and excludes nothing but blank entries.
        val own = mutableUi.value.snapshot.accounts.firstOrNull { it.id == message.accountId }?.email.orEmpty()
        // Splits the recipients on commas and drops the own address and the sender,
        // case-insensitively, so a reply-all does not copy the sender twice or write to oneself.
        val others = message.recipients.split(",").map { it.trim() }.filter { it.isNotBlank() && !it.equals(own, true) && !it.equals(message.senderEmail, true) }
        // Replies to the sender alone; cc is only filled for reply-all.
        showCompose(
            true,
            ComposeDraft(
                accountId = message.accountId,
                to = message.senderEmail,
                cc = if (all) others.joinToString(", ") else "",
                subject = if (message.subject.startsWith("Re:", true)) message.subject else "Re: ${message.subject}",
                body = "\n\nOn ${dateTime(message.receivedAt)}, ${message.sender} wrote:\n" + message.bodyText.lines().joinToString("\n") { "> $it" },
            ),
        )
    }

    // Attachment paths are passed straight into the draft; forwardFiles supplies the paths of
    // fetched files.
    fun forward(message: MailMessage, attachments: List<String> = emptyList()) {
        // The "Fwd:" prefix is only added when the subject does not already start with it,
        // ignoring case, so forwarding twice does not stack prefixes.
        showCompose(
            true,
            ComposeDraft(
                accountId = message.accountId,
                subject = if (message.subject.startsWith("Fwd:", true)) message.subject else "Fwd: ${message.subject}",
                body = "\n\n---------- Forwarded message ----------\nFrom: ${message.sender} <${message.senderEmail}>\nDate: ${dateTime(message.receivedAt)}\nSubject: ${message.subject}\nTo: ${message.recipients}\n\n${message.bodyText}",
                attachments = attachments,
            ),
        )
    }

    fun eventFromMessage(message: MailMessage) {
        // Rounds down to the full hour and adds one, so at 10:25 the event starts at 11:00 and,
        // from the next line, ends at 12:00.
        val nextHour = (System.currentTimeMillis() / 3_600_000 + 1) * 3_600_000
        update {
            it.copy(
                tab = AppTab.Calendar,
                showCalendarEditor = true,
                eventDraft = EventDraft(title = message.subject, startsAtText = formatEventTime(nextHour), endsAtText = formatEventTime(nextHour + 3_600_000), notes = message.bodyText.take(1000), sourceMessageId = message.id),
            )
        }
    }

    // Only name and email are taken from the message; the other contact fields start empty.
    fun contactFromMessage(message: MailMessage) = update {
        it.copy(tab = AppTab.Contacts, showContactEditor = true, contactDraft = ContactDraft(name = message.sender, email = message.senderEmail))
    }

    // The condition text uses the "from contains" form with the sender's address.
    fun ruleFromMessage(message: MailMessage) = update {
        it.copy(tab = AppTab.Rules, showRuleEditor = true, ruleDraft = RuleDraft(name = "From ${message.senderEmail}", condition = "from contains ${message.senderEmail}"))
    }

    // Attachments of a received message

    fun openAttachment(message: MailMessage, name: String) = launch {
        // When fetching fails, fetchAttachment has already set the status and nothing is opened.
        val file = fetchAttachment(message, name) ?: return@launch
        // The read grant lets the viewing app open the content URI.
        startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(contentUri(file), mimeOf(message, name)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    }

    fun shareAttachments(message: MailMessage, names: List<String>) = launch {
        // map is inline, so the return leaves the whole launch block: if any one attachment cannot
        // be fetched, nothing is shared.
        val uris = ArrayList(names.map { contentUri(fetchAttachment(message, it) ?: return@launch) })
        // One file keeps its own type, several are sent with the wildcard type because their types
        // can differ.
        val send = if (uris.size == 1) {
            Intent(Intent.ACTION_SEND).setType(mimeOf(message, names.first())).putExtra(Intent.EXTRA_STREAM, uris.first())
        } else {
            Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        }
        startActivity(Intent.createChooser(send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "Share attachments"))
    }

    /** Writes the attachments into the folder picked with the system's folder picker, and keeps that folder. */
    fun saveAttachments(message: MailMessage, names: List<String>, folder: Uri) = launch {
        // The folder is stored before writing, so it is kept even when a write fails.
        preferences.edit().putString("lastSaveFolder", folder.toString()).apply()
        writeAttachments(message, names, folder)
    }

    fun saveAttachmentsToLastFolder(message: MailMessage, names: List<String>) = launch {
        val folder = preferences.getString("lastSaveFolder", null)
        // Null until saveAttachments has run at least once.
        if (folder == null) {
            update { it.copy(status = "No save folder chosen yet: use Save first.") }
            return@launch
        }
        writeAttachments(message, names, Uri.parse(folder))
    }

    fun forwardFiles(message: MailMessage, names: List<String>) = launch {
        // Same rule as in shareAttachments: one missing file cancels the whole forward.
        val files = names.map { fetchAttachment(message, it) ?: return@launch }
        forward(message, files.map { it.absolutePath })
    }

    // Fetches and writes each file in turn; a fetch failure ends the loop, leaving the files
    // written so far in place.
    private suspend fun writeAttachments(message: MailMessage, names: List<String>, folder: Uri) {
        names.forEach { name ->
            val file = fetchAttachment(message, name) ?: return
            withContext(Dispatchers.IO) { saveIntoTree(context, folder, name, mimeOf(message, name), file) }
        }
        // The count is the number of names asked for.
        update { it.copy(status = "Saved ${names.size} attachment${if (names.size == 1) "" else "s"}.") }
    }

    // Turns any fetch failure into null plus a status line, so callers only check for null.
    private suspend fun fetchAttachment(message: MailMessage, name: String) = try {
        repository.attachmentFile(message.id, name)
    } catch (error: Exception) {
        update { it.copy(status = "Attachment not available: ${error.message ?: error.javaClass.simpleName}") }
        null
    }

    // Looks up the type recorded for the attachment, one entry per line; a name with no matching
    // entry falls back to the generic binary type.
    private fun mimeOf(message: MailMessage, name: String) =
        message.attachmentNames.lines().map(AttachmentRef::parse).firstOrNull { it.name == name }?.mime ?: "application/octet-stream"

    // The authority must match a FileProvider declared for this package with that name, and the
    // file must lie in a path it exposes, or getUriForFile throws.
    private fun contentUri(file: File): Uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)

    // Compose

    fun showCompose(open: Boolean, draft: ComposeDraft = ComposeDraft()) = update { state ->
        val accountId = draft.accountId.ifBlank { state.selectedAccountId.ifBlank { state.snapshot.accounts.firstOrNull()?.id.orEmpty() } }
        // An account already in the draft wins, then the selected account, then the first account
        // of the snapshot; with no accounts it stays empty.
        state.copy(showCompose = open, composeDraft = draft.copy(accountId = accountId))
    }

    fun updateComposeDraft(draft: ComposeDraft) = update { it.copy(composeDraft = draft) }

    // Both arguments are read from the draft as it is when the block runs.
    fun sendCompose() = launch { queueCompose(mutableUi.value.composeDraft.accountId, mutableUi.value.composeDraft) }

    fun scheduleCompose() = launch { scheduleComposeLater(mutableUi.value.composeDraft.accountId, mutableUi.value.composeDraft) }

    fun saveCompose() = launch { saveComposeDraft(mutableUi.value.composeDraft.accountId, mutableUi.value.composeDraft) }

    /** Fills the send time with now plus the given hours; 0 hours means tomorrow at 09:00. */
    fun setSendTime(hours: Int) {
        // Positive hours are counted from now, so 3 gives now plus 10,800,000 ms.
        val at = if (hours > 0) {
            System.currentTimeMillis() + hours * 3_600_000L
        } else {
            // Any other value, zero or below, gives tomorrow at 09:00 in the device's time zone;
            // seconds are left as they are but the formatter drops them.
            Calendar.getInstance().apply {
                add(Calendar.DAY_OF_YEAR, 1)
                set(Calendar.HOUR_OF_DAY, 9)
                set(Calendar.MINUTE, 0)
            }.timeInMillis
        }
        update { it.copy(composeDraft = it.composeDraft.copy(scheduledAtText = formatEventTime(at))) }
    }

    // Arguments are positional, so their order must follow the ComposeDraft constructor; blank
    // attachment lines are dropped and a scheduled time of 0 gives an empty time text.
    fun editOutbox(item: OutboxItem) = showCompose(
        true,
        ComposeDraft(item.id, item.accountId, item.to, item.cc, item.bcc, item.subject, item.body, item.bodyFormat, item.attachments.lines().filter { it.isNotBlank() }, item.scheduledAt, if (item.scheduledAt > 0) formatEventTime(item.scheduledAt) else ""),
    )

    fun retryOutbox(id: String) = launch {
        repository.retryOutbox(id)
        refresh()
    }

    fun deleteOutbox(id: String) = launch {
        repository.deleteOutbox(id)
        refresh()
    }

    // Accounts

    fun editAccount(account: MailAccount?) = update {
        // The password is never put into the draft, so it starts empty even when an existing
        // account is edited.
        it.copy(
            showAddAccount = true,
            accountDraft = account?.let { a -> AccountDraft(a.id, a.name, a.email, a.username, "", a.imapHost, a.imapPort.toString(), a.smtpHost, a.smtpPort.toString()) } ?: AccountDraft(),
        )
    }

    fun updateAccountDraft(draft: AccountDraft) = update { it.copy(accountDraft = draft) }

    // Checks run in order: a blank email is reported first, then ports that are not whole numbers;
    // only a draft passing both is saved.
    fun saveAccount() = launch {
        val draft = mutableUi.value.accountDraft
        val imapPort = draft.imapPort.trim().toIntOrNull()
        val smtpPort = draft.smtpPort.trim().toIntOrNull()
        when {
            draft.email.isBlank() -> update { it.copy(status = "Enter an email address.") }
            imapPort == null || smtpPort == null -> update { it.copy(status = "Enter the IMAP and SMTP ports as numbers.") }
            else -> {
                // The add-account call runs on the IO dispatcher; its failure reaches launch and
                // shows as "Failed: ...", and the sheet stays open with the draft.
                val account = withContext(Dispatchers.IO) {
                    repository.runAddAccount(draft.id, draft.name, draft.email, draft.username, draft.imapHost, imapPort, draft.smtpHost, smtpPort, draft.password)
                }
                // The sheet closes and the draft is reset only after a successful save.
                update { it.copy(showAddAccount = false, accountDraft = AccountDraft(), status = "Account ${account.email} saved.") }
                refresh()
            }
        }
    }

    fun testAccount(accountId: String) = launch {
        update { it.copy(loading = true, status = "Testing account...") }
        // The report text becomes the status line as it is.
        val report = repository.testAccount(accountId)
        update { it.copy(loading = false, status = report) }
        refresh()
    }

    fun openAccount(accountId: String) {
        // Sets the tab and Inbox first; selectAccount then clears the open message and selection
        // and reloads with both.
        update { it.copy(tab = AppTab.Mail, folder = "Inbox") }
        selectAccount(accountId)
    }

    fun deleteAccount(accountId: String) = launch {
        repository.deleteAccount(accountId)
        // Clears the account filter only when it pointed at the deleted account; otherwise the
        // filter stays.
        update { it.copy(selectedAccountId = it.selectedAccountId.takeIf { id -> id != accountId }.orEmpty(), status = "Account deleted.") }
        refresh()
    }

    // Calendar

    fun editCalendarEvent(event: CalendarEvent?) = update {
        // Times are turned back into text in the editor's pattern; a new event starts from an
        // empty draft.
        it.copy(
            showCalendarEditor = true,
            eventDraft = event?.let { e ->
                EventDraft(e.id, e.title, formatEventTime(e.startsAt), formatEventTime(e.endsAt), e.type, e.location, e.attendees, e.notes, e.sourceMessageId, e.reminderMinutes, e.recurrence, e.status)
            } ?: EventDraft(),
        )
    }

    fun updateEventDraft(draft: EventDraft) = update { it.copy(eventDraft = draft) }

    fun saveCalendarEvent() = launch {
        val draft = mutableUi.value.eventDraft
        // Parsing failure gives 0, so the start check below catches unreadable text as well as an
        // empty field.
        val startsAt = parseScheduledTime(draft.startsAtText)
        when {
            draft.title.isBlank() -> update { it.copy(status = "Enter an event title.") }
            startsAt <= 0L -> update { it.copy(status = "Enter the start as $TIME_FORMAT.") }
            else -> {
                // An end that is unreadable or not after the start is replaced by start plus one
                // hour: start 10:00 with end 09:30 saves 11:00.
                val endsAt = parseScheduledTime(draft.endsAtText).takeIf { it > startsAt } ?: (startsAt + 3_600_000)
                // A blank id means a new event, which gets a fresh "event" id here; an existing id
                // overwrites that event.
                repository.saveCalendarEvent(draft.title, startsAt, endsAt, draft.type, draft.location, draft.attendees, draft.notes, draft.sourceMessageId, draft.reminderMinutes, draft.recurrence, draft.status, draft.id.ifBlank { ClearpostDatabase.newId("event") })
                update { it.copy(showCalendarEditor = false, eventDraft = EventDraft(), status = "Event saved.") }
                refresh()
            }
        }
    }

    fun shareCalendarEvent(event: CalendarEvent) {
        // All times are written in UTC with a Z suffix, so the calendar file does not depend on
        // the device's time zone.
        val stamp = SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        // listOfNotNull drops the recurrence line when toRRule gives null; lines are joined with
        // CRLF, the line ending iCalendar text uses.
        val ics = listOfNotNull(
            "BEGIN:VCALENDAR",
            "VERSION:2.0",
            "PRODID:-//ClearPost Email//EN",
            "BEGIN:VEVENT",
            "UID:${event.id}",
            "DTSTAMP:${stamp.format(System.currentTimeMillis())}",
            "DTSTART:${stamp.format(event.startsAt)}",
            "DTEND:${stamp.format(event.endsAt)}",
            "SUMMARY:${event.title.escapeIcs()}",
            "LOCATION:${event.location.escapeIcs()}",
            "DESCRIPTION:${event.notes.escapeIcs()}",
            "STATUS:${event.status.uppercase(Locale.US)}",
            event.recurrence.toRRule(),
            "END:VEVENT",
            "END:VCALENDAR",
        ).joinToString("\r\n")
        // The calendar text travels as plain extra text with the calendar type, not as a file.
        val send = Intent(Intent.ACTION_SEND).setType("text/calendar").putExtra(Intent.EXTRA_SUBJECT, event.title).putExtra(Intent.EXTRA_TEXT, ics)
        startActivity(Intent.createChooser(send, "Share event"))
    }

    fun deleteCalendarEvent(id: String) = launch {
        // The result tells whether a matching device calendar event was removed too, which picks
        // the status text.
        val deviceDeleted = repository.deleteCalendarEvent(id)
        update { it.copy(status = if (deviceDeleted) "Event and device event deleted." else "Event deleted.") }
        refresh()
    }

    /** The device's calendars, read when the Calendar tab opens; the first writable one is chosen when none is. */
    private suspend fun loadDeviceCalendars() {
        val calendars = repository.deviceCalendars()
        // An existing selection is kept; only a blank one is filled, and with no writable calendar
        // it stays blank.
        update { it.copy(deviceCalendars = calendars, selectedDeviceCalendarId = it.selectedDeviceCalendarId.ifBlank { calendars.firstOrNull { c -> c.writable }?.id.orEmpty() }) }
    }

    fun selectDeviceCalendar(id: String) = update { it.copy(selectedDeviceCalendarId = id) }

    fun setCalendarWindow(futureDays: Int) = update { it.copy(calendarSyncFutureDays = futureDays) }

    fun syncDeviceCalendar() = launch {
        val state = mutableUi.value
        // The past window comes from the state as it is; this class only changes the future
        // window.
        val result = repository.syncDeviceCalendar(state.selectedDeviceCalendarId, state.calendarSyncPastDays, state.calendarSyncFutureDays)
        update { it.copy(calendarSyncStatus = result.message, status = result.message) }
        // Calendars are reloaded after the sync, so their listed details follow the change.
        loadDeviceCalendars()
        refresh()
    }

    // Contacts

    fun editContact(card: ContactCard?) = update {
        // A new contact starts from an empty draft; an existing one copies every field.
        it.copy(showContactEditor = true, contactDraft = card?.let { c -> ContactDraft(c.id, c.name, c.email, c.phone, c.company, c.groupName, c.notes) } ?: ContactDraft())
    }

    fun updateContactDraft(draft: ContactDraft) = update { it.copy(contactDraft = draft) }

    // The trimmed email is passed apart from the draft, whose own email stays untrimmed.
    fun saveContactDraft() = launch { saveContact(mutableUi.value.contactDraft.email.trim(), mutableUi.value.contactDraft) }

    fun deleteContact(id: String) = launch {
        repository.deleteContact(id)
        refresh()
    }

    fun dedupeContacts() = launch {
        val merged = repository.dedupeContacts()
        // One merge gives the singular, any other count the plural.
        update { it.copy(status = "Merged $merged duplicate contact${if (merged == 1) "" else "s"}.") }
        refresh()
    }

    // Rules

    fun editRule(rule: RuleCard?) = update {
        it.copy(showRuleEditor = true, ruleDraft = rule?.let { r -> RuleDraft(r.id, r.name, r.condition, r.action) } ?: RuleDraft())
    }

    fun updateRuleDraft(draft: RuleDraft) = update { it.copy(ruleDraft = draft) }

    fun saveRule() = launch {
        val draft = mutableUi.value.ruleDraft
        // A blank id means a new rule with a fresh "rule" id; otherwise the rule with that id is
        // overwritten.
        repository.saveRule(draft.name, draft.condition, draft.action, draft.id.ifBlank { ClearpostDatabase.newId("rule") })
        update { it.copy(showRuleEditor = false, ruleDraft = RuleDraft(), status = "Rule saved.") }
        refresh()
    }

    fun deleteRule(id: String) = launch {
        repository.deleteRule(id)
        refresh()
    }

    // Settings

    fun setNotificationsEnabled(on: Boolean) = setSwitch("notificationsEnabled", on) { it.copy(notificationsEnabled = on) }

    fun setSyncNotificationsEnabled(on: Boolean) = setSwitch("syncNotificationsEnabled", on) { it.copy(syncNotificationsEnabled = on) }

    fun setCalendarNotificationsEnabled(on: Boolean) = setSwitch("calendarNotificationsEnabled", on) { it.copy(calendarNotificationsEnabled = on) }

    fun setSafeHtml(on: Boolean) = setSwitch("safeHtml", on) { it.copy(safeHtml = on) }

    fun setBackgroundSyncEnabled(on: Boolean) {
        setSwitch("backgroundSyncEnabled", on) { it.copy(backgroundSyncEnabled = on) }
        // Work is scheduled or cancelled right away, besides storing the switch.
        if (on) ClearpostSyncWorker.schedule(context) else ClearpostSyncWorker.cancel(context)
    }

    private fun setSwitch(key: String, on: Boolean, change: (ClearpostUiState) -> ClearpostUiState) {
        // commit writes synchronously, so the value is stored before the state shows it.
        preferences.edit().putBoolean(key, on).commit()
        update(change)
    }

    // Turning sync on removes the id from the disabled set, turning it off adds it; runSendReceive
    // skips the ids in that set.
    fun setAccountSyncEnabled(accountId: String, on: Boolean) =
        setKeys("disabledAccountIds", if (on) mutableUi.value.disabledAccountIds - accountId else mutableUi.value.disabledAccountIds + accountId) { s, keys -> s.copy(disabledAccountIds = keys) }

    // Muting adds the id to the set and unmuting removes it; a repeated add or remove leaves the
    // set unchanged.
    fun setAccountMuted(accountId: String, muted: Boolean) =
        setKeys("mutedAccountIds", if (muted) mutableUi.value.mutedAccountIds + accountId else mutableUi.value.mutedAccountIds - accountId) { s, keys -> s.copy(mutedAccountIds = keys) }

    /** Folders are muted under "accountId:displayName", the key the worker reads. */
    fun setFolderMuted(accountId: String, displayName: String, muted: Boolean) {
        // Account "a1" and folder "Inbox" give the key "a1:Inbox".
        val key = "$accountId:$displayName"
        setKeys("mutedFolderKeys", if (muted) mutableUi.value.mutedFolderKeys + key else mutableUi.value.mutedFolderKeys - key) { s, keys -> s.copy(mutedFolderKeys = keys) }
    }

    private fun setKeys(key: String, keys: Set<String>, change: (ClearpostUiState, Set<String>) -> ClearpostUiState) {
        // The new set is built before writing, so preferences and state always get the same set.
        preferences.edit().putStringSet(key, keys).commit()
        update { change(it, keys) }
    }

    fun retryRemoteAction(id: String) = launch {
        repository.retryRemoteAction(id)
        refresh()
    }

    fun deleteRemoteAction(id: String) = launch {
        repository.deleteRemoteAction(id)
        refresh()
    }

    // Asks the system to let this package ignore battery optimizations.
    fun requestBatteryAccess() =
        startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${context.packageName}")))

    fun openBatterySettings() = startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))

    fun openDownloadPage() = startActivity(Intent(DownloadManager.ACTION_VIEW_DOWNLOADS))

    // Lists the power warning when there is one, then every account's health and last sync, then
    // the ten newest sync records.
    fun shareDiagnostics() {
        val state = mutableUi.value
        val text = buildString {
            appendLine("ClearPost Email diagnostics")
            if (state.powerPolicyWarning.isNotBlank()) appendLine("Android policy: ${state.powerPolicyWarning}")
            // An account that never synced has lastSyncAt 0 and shows "never".
            state.snapshot.accounts.forEach { appendLine("${it.email}: ${it.health} (last sync ${if (it.lastSyncAt > 0) dateTime(it.lastSyncAt) else "never"})") }
            state.snapshot.syncHistory.take(10).forEach { appendLine("${dateTime(it.startedAt)} ${it.status}: ${it.detail}") }
        }
        startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), "Share diagnostics"))
    }
}

/** Writes a file into a folder picked with the system's folder picker (a document tree). */
private fun saveIntoTree(context: Context, tree: Uri, name: String, mime: String, file: File) {
    // Turns the tree URI into the document URI of the picked folder itself, which createDocument
    // needs as the parent.
    val parent = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree))
    // A null result becomes an IllegalStateException, which launch shows as "Failed: Could not
    // create ...".
    val target = DocumentsContract.createDocument(context.contentResolver, parent, mime, name)
        ?: error("Could not create $name in the chosen folder")
    // Both streams are closed by use, even when copying fails.
    context.contentResolver.openOutputStream(target).use { output -> file.inputStream().use { it.copyTo(output!!) } }
}

/*
 * Draws the whole app from the view model's UI state: a scrollable tab row, an optional progress
 * bar and status line, then either one editor form or the current tab's lazy list. State flows one
 * way. Composables read ClearpostUiState, and every button, chip or field sends its change back
 * through a ClearpostViewModel method, which must emit a new state for the screen to change.
 * Editor flags take precedence over tabs. Tab bodies are LazyListScope extensions that add items
 * to the single LazyColumn. Only the advanced-search draft and the list of attachments waiting for
 * a folder choice live in local remembered state.
 */
package com.ralterio.mail.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralterio.mail.data.ContactCard
import com.ralterio.mail.data.MailAccount
import com.ralterio.mail.data.MailMessage
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Accent colour for section titles, unread senders and attachment lines.
 */
val ClearpostBlue = Color(0xFF1E5AA8)
/**
 * Secondary colour for metadata such as dates, previews and empty-list hints.
 */
val Muted = Color(0xFF5F6670)

/**
 * Formats epoch milliseconds as year-month-day with 24-hour time, in the default locale and time
 * zone. A new SimpleDateFormat is made per call, so no formatter instance is shared between
 * callers.
 */
fun dateTime(millis: Long): String = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(millis)

/**
 * Days are tested before hours so whole days win: 1440 gives "1 d before" rather than "24 h
 * before", 120 gives "2 h before", 90 gives "90 min before", and zero or a negative value gives
 * "none".
 */
fun reminderLabel(minutes: Int): String = when {
    minutes <= 0 -> "none"
    minutes % 1440 == 0 -> "${minutes / 1440} d before"
    minutes % 60 == 0 -> "${minutes / 60} h before"
    else -> "$minutes min before"
}

@Composable
fun ClearpostApp(model: ClearpostViewModel) {
    // collectAsState re-reads mutableUi on every emission, so each model update recomposes the
    // screen from the new state.
    val state by model.mutableUi.collectAsState()
    MaterialTheme {
        Surface(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize()) {
                // The selected index is the enum ordinal, and the tabs are drawn by iterating
                // AppTab.entries. The highlight position and the tab order therefore stay in step
                // as long as both come from the same enum.
                ScrollableTabRow(selectedTabIndex = state.tab.ordinal, edgePadding = 0.dp) {
                    AppTab.entries.forEach { tab ->
                        Tab(selected = state.tab == tab, onClick = { model.selectTab(tab) }, text = { Text(tab.label) })
                    }
                }
                if (state.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
                // A blank status hides the line; long status text is cut off at six lines.
                if (state.status.isNotBlank()) {
                    Text(state.status, color = Muted, fontSize = 13.sp, maxLines = 6, modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp))
                }
                // Any editor flag replaces the tab content entirely. The tab row stays visible,
                // but its list is not shown until every flag is cleared.
                val editor = state.showCompose || state.showAddAccount || state.showCalendarEditor || state.showContactEditor || state.showRuleEditor
                if (editor) {
                    // Editors sit in a vertically scrolling Column, so forms taller than the
                    // screen can still be reached.
                    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp)) {
                        // Branch order sets priority when several flags are true: compose, then
                        // account, calendar and contact. The else branch is the rule editor,
                        // reached only because editor is true and the other four flags are false.
                        when {
                            state.showCompose -> ComposeSheet(state, model)
                            state.showAddAccount -> AccountEditor(state.accountDraft, model)
                            state.showCalendarEditor -> EventEditor(state.eventDraft, model)
                            state.showContactEditor -> ContactEditor(state.contactDraft, model)
                            else -> RuleEditor(state.ruleDraft, model)
                        }
                    }
                } else {
                    // The tab functions below add their items straight into this LazyColumn, which
                    // spaces them 8 dp apart.
                    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        when (state.tab) {
                            AppTab.Mail -> mailTab(state, model)
                            AppTab.Calendar -> calendarTab(state, model)
                            AppTab.Contacts -> contactsTab(state, model)
                            AppTab.Rules -> rulesTab(state, model)
                            AppTab.Settings -> settingsTab(state, model)
                        }
                    }
                }
            }
        }
    }
}

// Shared pieces

@Composable
fun SectionCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    // A full-width card with a bold accent title. The caller's content runs in the inner Column's
    // scope with 4 dp between children.
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, fontWeight = FontWeight.Bold, color = ClearpostBlue)
            content()
        }
    }
}

/**
 * FlowRow wraps buttons onto extra lines when they do not fit the width; it needs the experimental
 * layout opt-in.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ActionWrap(content: @Composable () -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { content() }
}

/**
 * Draws a magnifier: a stroked circle whose radius is 30% of the shorter side, centred at 42% of
 * width and height, plus a handle running to the 90% corner. At size 24 the radius is 7.2 dp and
 * the centre sits at about 10.1 dp on each axis.
 */
@Composable
fun SearchIcon(color: Color, size: Int) {
    Canvas(Modifier.size(size.dp)) {
        // Inside the DrawScope the Int parameter shadows the scope's size, so this.size is needed
        // to get the canvas size in pixels.
        val radius = this.size.minDimension * 0.3f
        val centre = Offset(this.size.width * 0.42f, this.size.height * 0.42f)
        drawCircle(color, radius, centre, style = Stroke(width = this.size.minDimension * 0.09f))
        // The handle starts 0.7 radius along both axes, which lands near the rim on the diagonal
        // because 0.7 is close to one over root two. Its stroke is slightly thicker than the
        // circle's.
        drawLine(color, Offset(centre.x + radius * 0.7f, centre.y + radius * 0.7f), Offset(this.size.width * 0.9f, this.size.height * 0.9f), strokeWidth = this.size.minDimension * 0.1f)
    }
}

/**
 * One list row. The checkbox only toggles selection, tapping the text column opens the message,
 * and the trailing button deletes it; all three just call the caller's lambdas.
 */
@Composable
fun MessageRow(message: MailMessage, selected: Boolean, onSelectionToggle: () -> Unit, onOpen: () -> Unit, onDelete: () -> Unit) {
    Row(Modifier.fillMaxWidth()) {
        // The accessibility description includes the subject, so screen readers can tell the row
        // checkboxes apart.
        Checkbox(checked = selected, onCheckedChange = { onSelectionToggle() }, modifier = Modifier.semantics { contentDescription = "Select ${message.subject}" })
        Column(Modifier.weight(1f).clickable(onClick = onOpen).padding(vertical = 4.dp)) {
            // listOfNotNull keeps only the marks that apply. An unread message with attachments
            // shows "[unread, attachment]" after the sender, while a read, unflagged message
            // without attachments shows no brackets.
            val marks = listOfNotNull("unread".takeIf { !message.read }, "flagged".takeIf { message.flagged }, "attachment".takeIf { message.hasAttachments })
            Text(message.sender + if (marks.isEmpty()) "" else "  [${marks.joinToString(", ")}]", fontSize = 13.sp, color = if (message.read) Muted else ClearpostBlue)
            Text(message.subject, fontWeight = if (message.read) FontWeight.Normal else FontWeight.Bold)
            // The preview is skipped when blank and clipped to two lines.
            if (message.preview.isNotBlank()) Text(message.preview, color = Muted, fontSize = 13.sp, maxLines = 2)
            Text(dateTime(message.receivedAt), color = Muted, fontSize = 12.sp)
        }
        TextButton(onClick = onDelete) { Text("Delete") }
    }
}

/**
 * A stateless text field that shows value and reports edits. The text changes only if onChange
 * leads to a new value being passed back in.
 */
@Composable
private fun Field(label: String, value: String, onChange: (String) -> Unit) {
    OutlinedTextField(value = value, onValueChange = onChange, label = { Text(label) }, modifier = Modifier.fillMaxWidth())
}

/**
 * The whole row is toggleable and the Switch gets a null callback. A tap anywhere on the row flips
 * the value once, and the switch is only a visual.
 */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().toggleable(value = checked, onValueChange = onChange).padding(vertical = 2.dp)) {
        Text(label, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null)
    }
}

// Mail tab

private fun LazyListScope.mailTab(state: ClearpostUiState, model: ClearpostViewModel) {
    // Mail tab, in order: account filter chips, folder chips, search box, action buttons, the
    // optional advanced search and bulk-action cards, the opened message, then the message rows.
    val accounts = state.snapshot.accounts
    item {
        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The all-accounts chip is selected when selectedAccountId is blank. Tapping it passes
            // an empty id to clear the filter.
            item { FilterChip(selected = state.selectedAccountId.isBlank(), onClick = { model.selectAccount("") }, label = { Text("All accounts") }) }
            // Chip items are keyed through the account id, so item state follows the account when
            // the list reorders.
            items(accounts.size, key = AccountItemKey({ it.id }, accounts), contentType = AccountItemContentType(AccountNullContentType, accounts)) { index ->
                val account = accounts[index]
                // The click action is remembered per model and account, so the same instance is
                // reused while both stay equal.
                FilterChip(selected = state.selectedAccountId == account.id, onClick = remember(model, account) { AccountSelectAction(model, account) }, label = { Text(account.email) })
            }
        }
    }
    item {
        // With no account selected, folders from all accounts are merged, and distinct on display
        // name gives one chip per name. Two accounts' Inbox folders therefore share one chip.
        val folders = state.snapshot.folders.filter { state.selectedAccountId.isBlank() || it.accountId == state.selectedAccountId }.map { it.displayName }.distinct()
        ActionWrap {
            // Selection compares only the folder name, and selectFolder receives only the name.
            folders.forEach { name -> FilterChip(selected = state.folder == name, onClick = { model.selectFolder(name) }, label = { Text(name) }) }
        }
    }
    item {
        // The change handler is remembered per model, so recomposition reuses the same instance.
        OutlinedTextField(
            value = state.query,
            onValueChange = remember(model) { SearchQueryHandler(model) },
            placeholder = StaticContent.searchMailPlaceholder,
            leadingIcon = StaticContent.searchIconContent,
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
    }
    item {
        ActionWrap {
            // Disabled while state.loading is true, so a second run cannot be started from here
            // while one is in progress.
            Button(onClick = { model.sendReceive() }, enabled = !state.loading) { Text("Send/receive") }
            Button(onClick = { model.showCompose(true) }, content = StaticContent.composeButtonLabel)
            OutlinedButton(onClick = { model.showAdvancedSearch(!state.showAdvancedSearch) }, content = StaticContent.advancedButtonLabel)
            // Empty trash appears only while the selected folder name is exactly "Trash".
            if (state.folder == "Trash") OutlinedButton(onClick = { model.emptyTrash() }, content = StaticContent.emptyTrashButtonLabel)
        }
    }
    if (state.showAdvancedSearch) item { AdvancedSearch(state, model) }
    // Bulk actions appear only when at least one message is selected; the card title shows the
    // count. The target folders are passed as the literal names "Archive" and "Junk".
    if (state.selectedMessageIds.isNotEmpty()) {
        item {
            SectionCard("${state.selectedMessageIds.size} selected") {
                ActionWrap {
                    OutlinedButton(onClick = { model.markSelected(true) }, content = StaticContent.readButtonLabel)
                    OutlinedButton(onClick = { model.markSelected(false) }, content = StaticContent.unreadButtonLabel)
                    OutlinedButton(onClick = { model.moveSelected("Archive") }, content = StaticContent.archiveButtonLabel)
                    OutlinedButton(onClick = { model.moveSelected("Junk") }, content = StaticContent.junkButtonLabel)
                    OutlinedButton(onClick = { model.deleteSelected() }) { Text("Delete selected") }
                    OutlinedButton(onClick = { model.clearSelection() }, content = StaticContent.clearSelectionButtonLabel)
                }
            }
        }
    }
    // The opened message gets its own item, with a key built from its id, placed before the
    // message rows.
    state.selectedMessage?.let { message -> item(key = "open-${message.id}") { MessageView(message, state, model) } }
    val messages = state.messages
    // Each row's key and content type are looked up from the message list by index. The row
    // content is built by MailItemContent and invoked with this item scope and the index.
    items(messages.size, key = MailItemKey({ it.id }, messages), contentType = MailItemContentType(MailNullContentType, messages)) { index ->
        MailItemContent(messages, state, model)(this, index)
    }
    // A placeholder item is added only when there are no messages.
    if (messages.isEmpty()) item { Column(content = StaticContent.emptyMessageListContent) }
}

@Composable
private fun AdvancedSearch(state: ClearpostUiState, model: ClearpostViewModel) {
    // The draft is remembered once from state.searchDraft. Later changes to searchDraft do not
    // reset it while this item stays composed, and edits reach the model only through the buttons
    // below.
    var draft by remember { mutableStateOf(state.searchDraft) }
    SectionCard("Advanced search") {
        Field("From", draft.from) { draft = draft.copy(from = it) }
        Field("To", draft.to) { draft = draft.copy(to = it) }
        Field("Subject", draft.subject) { draft = draft.copy(subject = it) }
        Field("Body", draft.body) { draft = draft.copy(body = it) }
        Field("Attachment name", draft.attachment) { draft = draft.copy(attachment = it) }
        SwitchRow("Unread only", draft.unreadOnly) { draft = draft.copy(unreadOnly = it) }
        SwitchRow("With attachments", draft.attachmentsOnly) { draft = draft.copy(attachmentsOnly = it) }
        SwitchRow("Flagged", draft.flaggedOnly) { draft = draft.copy(flaggedOnly = it) }
        ActionWrap {
            // These buttons send the current draft field value even when it is blank; the folder
            // buttons send fixed names.
            OutlinedButton(onClick = { model.addSearchTerm("from", draft.from) }, content = StaticContent.searchFromButtonLabel)
            OutlinedButton(onClick = { model.addSearchTerm("subject", draft.subject) }, content = StaticContent.searchSubjectButtonLabel)
            OutlinedButton(onClick = { model.addSearchTerm("body", draft.body) }, content = StaticContent.searchBodyButtonLabel)
            OutlinedButton(onClick = { model.searchFolder("Archive") }, content = StaticContent.searchArchiveButtonLabel)
            OutlinedButton(onClick = { model.searchFolder("Junk") }, content = StaticContent.searchJunkButtonLabel)
            OutlinedButton(onClick = { model.searchFolder("Trash") }, content = StaticContent.searchTrashButtonLabel)
        }
        ActionWrap {
            // Search applies the whole draft, Save stores it, and Close only hides the panel.
            Button(onClick = { model.applySearch(draft) }, content = StaticContent.searchButtonLabel)
            OutlinedButton(onClick = { model.saveSearchDraft(draft) }, content = StaticContent.saveSearchButtonLabel)
            OutlinedButton(onClick = { model.showAdvancedSearch(false) }, content = StaticContent.closeButtonLabel)
        }
    }
}

@Composable
private fun MessageView(message: MailMessage, state: ClearpostUiState, model: ClearpostViewModel) {
    // attachmentNames is newline-separated. Blank lines are dropped and each remaining line goes
    // through AttachmentRef.parse, but only the parsed name is used here.
    val attachments = message.attachmentNames.lines().filter { it.isNotBlank() }.map(AttachmentRef::parse)
    val names = attachments.map { it.name }
    // The names to save are held here across the folder picker, because the picker result carries
    // only the chosen folder.
    var pendingSave by remember { mutableStateOf(emptyList<String>()) }
    // A cancelled picker returns null and nothing is saved. Otherwise pendingSave, as last set by
    // a button, is passed to the model with the folder.
    val folderPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { folder: Uri? ->
        if (folder != null) model.saveAttachments(message, pendingSave, folder)
    }
    SectionCard(message.subject) {
        Text("From: ${message.sender} <${message.senderEmail}>")
        Text("To: ${message.recipients}")
        Text(dateTime(message.receivedAt), color = Muted, fontSize = 12.sp)
        Text(message.bodyText)
        // With Safe HTML off and an HTML body present, the HTML source is shown as muted text
        // under the plain body. With it on, only the plain body is shown.
        if (!state.safeHtml && message.bodyHtml.isNotBlank()) Text(message.bodyHtml, color = Muted, fontSize = 12.sp)
        attachments.forEach { attachment ->
            Text("Attachment: ${attachment.name}", color = ClearpostBlue)
            ActionWrap {
                OutlinedButton(onClick = { model.openAttachment(message, attachment.name) }, content = StaticContent.openAttachmentButtonLabel)
                OutlinedButton(onClick = { model.shareAttachments(message, listOf(attachment.name)) }, content = StaticContent.shareAttachmentButtonLabel)
                // pendingSave must be set before launch; otherwise the callback would save the
                // list left by the previous button.
                OutlinedButton(onClick = {
                    pendingSave = listOf(attachment.name)
                    folderPicker.launch(null)
                }, content = StaticContent.saveAttachmentButtonLabel)
            }
        }
        if (attachments.isNotEmpty()) {
            ActionWrap {
                // Saves every attachment name through the same picker path.
                OutlinedButton(onClick = {
                    pendingSave = names
                    folderPicker.launch(null)
                }, content = StaticContent.saveAllAttachmentsButtonLabel)
                // Skips the picker and passes only the message and names, leaving the destination
                // to the model.
                OutlinedButton(onClick = { model.saveAttachmentsToLastFolder(message, names) }, content = StaticContent.saveToLastFolderButtonLabel)
                OutlinedButton(onClick = { model.shareAttachments(message, names) }, content = StaticContent.shareAllAttachmentsButtonLabel)
                OutlinedButton(onClick = { model.forwardFiles(message, names) }, content = StaticContent.forwardFilesButtonLabel)
            }
        }
        ActionWrap {
            Button(onClick = { model.reply(message, false) }, content = StaticContent.replyButtonLabel)
            OutlinedButton(onClick = { model.reply(message, true) }, content = StaticContent.replyAllButtonLabel)
            OutlinedButton(onClick = { model.forward(message) }, content = StaticContent.forwardButtonLabel)
            OutlinedButton(onClick = { model.markUnread(message) }, content = StaticContent.messageUnreadButtonLabel)
            // The label follows the current flag state.
            OutlinedButton(onClick = { model.toggleFlag(message) }) { Text(if (message.flagged) "Unflag" else "Flag") }
            OutlinedButton(onClick = { model.moveMessage(message, "Archive") }, content = StaticContent.messageArchiveButtonLabel)
            OutlinedButton(onClick = { model.moveMessage(message, "Junk") }, content = StaticContent.messageJunkButtonLabel)
            OutlinedButton(onClick = { model.eventFromMessage(message) }, content = StaticContent.messageCalendarButtonLabel)
            OutlinedButton(onClick = { model.contactFromMessage(message) }, content = StaticContent.messageContactButtonLabel)
            OutlinedButton(onClick = { model.ruleFromMessage(message) }, content = StaticContent.messageRuleButtonLabel)
            OutlinedButton(onClick = { model.closeMessage() }, content = StaticContent.closeButtonLabel)
        }
    }
}

// Compose sheet

@Composable
private fun ComposeSheet(state: ClearpostUiState, model: ClearpostViewModel) {
    // Compose form. Every field edit copies the draft from this composition and sends it to
    // updateComposeDraft.
    val draft = state.composeDraft
    val contacts = state.snapshot.contacts
    // The picker result can arrive after recompositions, so it reads the current draft from
    // mutableUi rather than the captured one, then appends each picked URI as a string. A
    // cancelled pick gives an empty list and leaves the attachments unchanged.
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris: List<Uri> ->
        model.updateComposeDraft(model.mutableUi.value.composeDraft.let { it.copy(attachments = it.attachments + uris.map(Uri::toString)) })
    }
    // A contact chip appends the card's email to To: an empty To becomes just the email, while a
    // non-empty one gains ", " and the email. This lambda also reads the live draft.
    val pick: (ContactCard) -> Unit = { card ->
        val current = model.mutableUi.value.composeDraft
        model.updateComposeDraft(current.copy(to = listOf(current.to, card.email).filter { it.isNotBlank() }.joinToString(", ")))
    }
    // A non-blank outboxId means an outbox item is being edited rather than a new message.
    SectionCard(if (draft.outboxId.isBlank()) "Compose" else "Edit outbox message") {
        ActionWrap {
            // One chip per account; the draft's accountId picks the sender account.
            state.snapshot.accounts.forEach { account ->
                FilterChip(selected = draft.accountId == account.id, onClick = { model.updateComposeDraft(draft.copy(accountId = account.id)) }, label = { Text(account.email) })
            }
        }
        Field("To", draft.to) { model.updateComposeDraft(draft.copy(to = it)) }
        if (contacts.isNotEmpty()) {
            // Contact suggestions appear only when contacts exist, in a horizontal row 56 dp high.
            LazyRow(Modifier.height(56.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                items(contacts.size, key = ComposeSheetItemKey({ it.id }, contacts), contentType = ComposeSheetItemContentType(ComposeSheetNullContentType, contacts)) { index ->
                    ComposeSheetItemContent(contacts, pick)(this, index)
                }
            }
        }
        Field("Cc", draft.cc) { model.updateComposeDraft(draft.copy(cc = it)) }
        Field("Bcc", draft.bcc) { model.updateComposeDraft(draft.copy(bcc = it)) }
        Field("Subject", draft.subject) { model.updateComposeDraft(draft.copy(subject = it)) }
        OutlinedTextField(value = draft.body, onValueChange = { model.updateComposeDraft(draft.copy(body = it)) }, label = StaticContent.messageFieldLabel, minLines = 4, modifier = Modifier.fillMaxWidth())
        // The switch is on only when bodyFormat is exactly "html"; turning it off stores "plain".
        SwitchRow("HTML body", draft.bodyFormat == "html") { model.updateComposeDraft(draft.copy(bodyFormat = if (it) "html" else "plain")) }
        draft.attachments.forEach { attachment ->
            Row {
                // Shows the URI's last path segment, or the whole string when it has none.
                Text(Uri.parse(attachment).lastPathSegment ?: attachment, Modifier.weight(1f))
                // List minus removes the first equal entry, so with two identical URIs one is
                // removed per tap.
                TextButton(onClick = { model.updateComposeDraft(draft.copy(attachments = draft.attachments - attachment)) }, content = StaticContent.removeAttachmentButtonLabel)
            }
        }
        OutlinedButton(onClick = { filePicker.launch(arrayOf("*/*")) }, content = StaticContent.attachFilesButtonLabel)
        // The send time is kept as free text in the format shown in the label.
        Field("Send at (yyyy-MM-dd HH:mm)", draft.scheduledAtText) { model.updateComposeDraft(draft.copy(scheduledAtText = it)) }
        ActionWrap {
            // The presets call setSendTime with 1, 4 and 0; clearing the schedule stores an empty
            // string.
            OutlinedButton(onClick = { model.setSendTime(1) }, content = StaticContent.oneHourButtonLabel)
            OutlinedButton(onClick = { model.setSendTime(4) }, content = StaticContent.fourHoursButtonLabel)
            OutlinedButton(onClick = { model.setSendTime(0) }, content = StaticContent.tomorrowButtonLabel)
            OutlinedButton(onClick = { model.updateComposeDraft(draft.copy(scheduledAtText = "")) }, content = StaticContent.clearScheduleButtonLabel)
        }
        ActionWrap {
            Button(onClick = { model.sendCompose() }) { Text("Send") }
            OutlinedButton(onClick = { model.scheduleCompose() }, content = StaticContent.scheduleButtonLabel)
            OutlinedButton(onClick = { model.saveCompose() }, content = StaticContent.saveDraftButtonLabel)
            OutlinedButton(onClick = { model.showCompose(false) }, content = StaticContent.closeButtonLabel)
        }
    }
}

// Editors

@Composable
private fun EditorButtons(onSave: () -> Unit, onClose: () -> Unit) {
    // The Save and Close pair used by every editor. In each editor, Close calls handleSystemBack.
    ActionWrap {
        Button(onClick = onSave, content = StaticContent.saveFormButtonLabel)
        OutlinedButton(onClick = onClose, content = StaticContent.closeButtonLabel)
    }
}

@Composable
private fun AccountEditor(draft: AccountDraft, model: ClearpostViewModel) {
    // A blank draft id means a new account; the title and the password label change with it.
    SectionCard(if (draft.id.isBlank()) "Add IMAP account" else "Edit account") {
        Field("Name", draft.name) { model.updateAccountDraft(draft.copy(name = it)) }
        Field("Email", draft.email) { model.updateAccountDraft(draft.copy(email = it)) }
        Field("Username", draft.username) { model.updateAccountDraft(draft.copy(username = it)) }
        // For an existing account, the label says a blank password keeps the stored one.
        Field(if (draft.id.isBlank()) "Password" else "Password (blank keeps the stored one)", draft.password) { model.updateAccountDraft(draft.copy(password = it)) }
        Field("IMAP host", draft.imapHost) { model.updateAccountDraft(draft.copy(imapHost = it)) }
        // Ports are edited as text and stored in the draft exactly as entered.
        Field("IMAP port", draft.imapPort) { model.updateAccountDraft(draft.copy(imapPort = it)) }
        Field("SMTP host", draft.smtpHost) { model.updateAccountDraft(draft.copy(smtpHost = it)) }
        Field("SMTP port", draft.smtpPort) { model.updateAccountDraft(draft.copy(smtpPort = it)) }
        EditorButtons({ model.saveAccount() }, { model.handleSystemBack() })
    }
}

@Composable
private fun EventEditor(draft: EventDraft, model: ClearpostViewModel) {
    SectionCard(if (draft.id.isBlank()) "Add event" else "Edit event") {
        Field("Title", draft.title) { model.updateEventDraft(draft.copy(title = it)) }
        Field("Start (yyyy-MM-dd HH:mm)", draft.startsAtText) { model.updateEventDraft(draft.copy(startsAtText = it)) }
        Field("End (yyyy-MM-dd HH:mm)", draft.endsAtText) { model.updateEventDraft(draft.copy(endsAtText = it)) }
        Field("Type", draft.type) { model.updateEventDraft(draft.copy(type = it)) }
        Field("Location", draft.location) { model.updateEventDraft(draft.copy(location = it)) }
        Field("Attendees", draft.attendees) { model.updateEventDraft(draft.copy(attendees = it)) }
        Field("Notes", draft.notes) { model.updateEventDraft(draft.copy(notes = it)) }
        // Only digits survive, and an empty or overflowing result becomes 0. For example, "15m"
        // gives 15, "abc" gives 0, and ten nines overflow Int and give 0. Because the field shows
        // reminderMinutes, clearing it shows 0.
        Field("Reminder minutes", draft.reminderMinutes.toString()) { text -> model.updateEventDraft(draft.copy(reminderMinutes = text.filter(Char::isDigit).toIntOrNull() ?: 0)) }
        // Recurrence and status are free text; the allowed values appear only in the labels.
        Field("Repeat (none, daily, weekly, weekdays, monthly, yearly)", draft.recurrence) { model.updateEventDraft(draft.copy(recurrence = it)) }
        Field("Status (confirmed, tentative, cancelled)", draft.status) { model.updateEventDraft(draft.copy(status = it)) }
        EditorButtons({ model.saveCalendarEvent() }, { model.handleSystemBack() })
    }
}

@Composable
private fun ContactEditor(draft: ContactDraft, model: ClearpostViewModel) {
    SectionCard(if (draft.id.isBlank()) "Add contact" else "Edit contact") {
        Field("Name", draft.name) { model.updateContactDraft(draft.copy(name = it)) }
        Field("Email", draft.email) { model.updateContactDraft(draft.copy(email = it)) }
        Field("Phone", draft.phone) { model.updateContactDraft(draft.copy(phone = it)) }
        Field("Company", draft.company) { model.updateContactDraft(draft.copy(company = it)) }
        Field("Group", draft.groupName) { model.updateContactDraft(draft.copy(groupName = it)) }
        Field("Notes", draft.notes) { model.updateContactDraft(draft.copy(notes = it)) }
        EditorButtons({ model.saveContactDraft() }, { model.handleSystemBack() })
    }
}

@Composable
private fun RuleEditor(draft: RuleDraft, model: ClearpostViewModel) {
    SectionCard(if (draft.id.isBlank()) "Add rule" else "Edit rule") {
        Field("Rule name", draft.name) { model.updateRuleDraft(draft.copy(name = it)) }
        Field("Condition (from/subject/body contains ...)", draft.condition) { model.updateRuleDraft(draft.copy(condition = it)) }
        // Condition and action are stored as typed; the examples live only in the labels.
        Field("Action (move to archive, junk, trash or a folder)", draft.action) { model.updateRuleDraft(draft.copy(action = it)) }
        EditorButtons({ model.saveRule() }, { model.handleSystemBack() })
    }
}

// Calendar, Contacts and Rules tabs

private fun LazyListScope.calendarTab(state: ClearpostUiState, model: ClearpostViewModel) {
    // editCalendarEvent(null) opens the editor for a new event.
    item { ActionWrap { Button(onClick = { model.editCalendarEvent(null) }, content = StaticContent.addEventButtonLabel) } }
    item {
        SectionCard("Device calendar") {
            // A hint shows when no device calendars are known. Each chip marks calendars without
            // write access as read-only.
            if (state.deviceCalendars.isEmpty()) Text("No device calendars available.", color = Muted)
            ActionWrap {
                state.deviceCalendars.forEach { calendar ->
                    FilterChip(selected = state.selectedDeviceCalendarId == calendar.id, onClick = { model.selectDeviceCalendar(calendar.id) }, label = { Text(calendar.name + if (calendar.writable) "" else " (read-only)") })
                }
            }
            Text("Window: ${state.calendarSyncPastDays} day back, ${state.calendarSyncFutureDays} days ahead", color = Muted, fontSize = 12.sp)
            ActionWrap {
                // setCalendarWindow takes a single day count: 90, 365 or 730.
                OutlinedButton(onClick = { model.setCalendarWindow(90) }, content = StaticContent.ninetyDaysButtonLabel)
                OutlinedButton(onClick = { model.setCalendarWindow(365) }, content = StaticContent.oneYearButtonLabel)
                OutlinedButton(onClick = { model.setCalendarWindow(730) }, content = StaticContent.twoYearsButtonLabel)
                Button(onClick = { model.syncDeviceCalendar() }, content = StaticContent.syncDeviceCalendarButtonLabel)
            }
            // The last calendar sync status is shown only when it is not blank.
            if (state.calendarSyncStatus.isNotBlank()) Text(state.calendarSyncStatus)
        }
    }
    val events = state.snapshot.calendarEvents
    // Event rows are keyed through the event id. CalendarItemContent takes the index directly.
    items(events.size, key = CalendarItemKey({ it.id }, events), contentType = CalendarItemContentType(CalendarNullContentType, events)) { index ->
        CalendarItemContent(events, model, index)
    }
    // The placeholder is added only for an empty event list.
    if (events.isEmpty()) item(content = StaticContent.emptyEventsItem)
}

/**
 * Contacts tab: add and merge buttons, then one keyed row per contact, or an empty placeholder.
 */
private fun LazyListScope.contactsTab(state: ClearpostUiState, model: ClearpostViewModel) {
    item {
        ActionWrap {
            Button(onClick = { model.editContact(null) }, content = StaticContent.addContactButtonLabel)
            OutlinedButton(onClick = { model.dedupeContacts() }, content = StaticContent.mergeDuplicatesButtonLabel)
        }
    }
    val contacts = state.snapshot.contacts
    items(contacts.size, key = ContactItemKey({ it.id }, contacts), contentType = ContactItemContentType(ContactNullContentType, contacts)) { index ->
        ContactItemContent(contacts, model)(this, index)
    }
    if (contacts.isEmpty()) item(content = StaticContent.emptyContactsItem)
}

/**
 * The rules tab follows the same pattern: an add button, keyed rows and an empty placeholder.
 */
private fun LazyListScope.rulesTab(state: ClearpostUiState, model: ClearpostViewModel) {
    item { ActionWrap { Button(onClick = { model.editRule(null) }, content = StaticContent.addRuleButtonLabel) } }
    val rules = state.snapshot.rules
    items(rules.size, key = RuleItemKey({ it.id }, rules), contentType = RuleItemContentType(RuleNullContentType, rules)) { index ->
        RuleItemContent(rules, model)(this, index)
    }
    if (rules.isEmpty()) item(content = StaticContent.emptyRulesItem)
}

// Settings tab

private fun LazyListScope.settingsTab(state: ClearpostUiState, model: ClearpostViewModel) {
    // editAccount(null) opens the account editor for a new account.
    item { ActionWrap { Button(onClick = { model.editAccount(null) }, content = StaticContent.addImapAccountButtonLabel) } }
    // Each account card is its own item, keyed "account-" plus the id.
    state.snapshot.accounts.forEach { account -> item(key = "account-${account.id}") { AccountCard(account, state, model) } }
    item {
        SectionCard("Notifications and sync") {
            // Method references pass the switch value straight to the model setters.
            SwitchRow("Notifications", state.notificationsEnabled, model::setNotificationsEnabled)
            SwitchRow("Sync notifications", state.syncNotificationsEnabled, model::setSyncNotificationsEnabled)
            SwitchRow("Calendar notifications", state.calendarNotificationsEnabled, model::setCalendarNotificationsEnabled)
            SwitchRow("Background sync", state.backgroundSyncEnabled, model::setBackgroundSyncEnabled)
            SwitchRow("Safe HTML", state.safeHtml, model::setSafeHtml)
        }
    }
    item {
        SectionCard("Outbox") {
            if (state.snapshot.outbox.isEmpty()) Text("Outbox is empty.", color = Muted)
            // Outbox entries are drawn inside one card rather than as separate lazy items; a blank
            // subject shows "(no subject)".
            state.snapshot.outbox.forEach { item ->
                Text("${item.to}: ${item.subject.ifBlank { "(no subject)" }}")
                // The error is appended after " - " only when present.
                Text(item.status + if (item.error.isNotBlank()) " - ${item.error}" else "", color = Muted, fontSize = 12.sp)
                ActionWrap {
                    OutlinedButton(onClick = { model.retryOutbox(item.id) }, content = StaticContent.retryItemButtonLabel)
                    OutlinedButton(onClick = { model.editOutbox(item) }, content = StaticContent.editItemButtonLabel)
                    OutlinedButton(onClick = { model.deleteOutbox(item.id) }, content = StaticContent.deleteItemButtonLabel)
                }
            }
        }
    }
    item {
        SectionCard("Queued IMAP actions") {
            if (state.snapshot.remoteActions.isEmpty()) Text("No pending or failed IMAP actions.", color = Muted)
            state.snapshot.remoteActions.forEach { action ->
                Text("${action.action} ${action.payload} in ${action.folder}: ${action.status}, ${action.attempts} attempt${if (action.attempts == 1) "" else "s"}")
                if (action.lastError.isNotBlank()) Text(action.lastError, color = Muted, fontSize = 12.sp)
                ActionWrap {
                    OutlinedButton(onClick = { model.retryRemoteAction(action.id) }, content = StaticContent.retryFailedButtonLabel)
                    OutlinedButton(onClick = { model.deleteRemoteAction(action.id) }, content = StaticContent.removeFailedButtonLabel)
                }
            }
            // Shows how many deleted messages are remembered. The button below calls the same
            // emptyTrash method as the mail tab.
            Text("Deleted messages remembered: ${state.deletedTombstoneCount}", color = Muted)
            OutlinedButton(onClick = { model.emptyTrash() }, content = StaticContent.settingsEmptyTrashButtonLabel)
        }
    }
    item {
        SectionCard("Sync history") {
            if (state.snapshot.syncHistory.isEmpty()) Text("No sync runs yet.", color = Muted)
            // Each sync run is one line: start time, status and detail.
            state.snapshot.syncHistory.forEach { run -> Text("${dateTime(run.startedAt)} ${run.status}: ${run.detail}", fontSize = 12.sp) }
        }
    }
    item {
        SectionCard("Diagnostics") {
            // A blank warning hides the red line.
            if (state.powerPolicyWarning.isNotBlank()) Text("Android policy: ${state.powerPolicyWarning}", color = Color(0xFFB3261E))
            ActionWrap {
                OutlinedButton(onClick = { model.requestBatteryAccess() }, content = StaticContent.batteryAccessButtonLabel)
                OutlinedButton(onClick = { model.openBatterySettings() }, content = StaticContent.batterySettingsButtonLabel)
                OutlinedButton(onClick = { model.shareDiagnostics() }, content = StaticContent.shareDiagnosticsButtonLabel)
                OutlinedButton(onClick = { model.openDownloadPage() }, content = StaticContent.openDownloadPageButtonLabel)
            }
        }
    }
}

/**
 * Card for one account: details, sync and mute switches, per-folder mute switches and account
 * actions.
 */
@Composable
private fun AccountCard(account: MailAccount, state: ClearpostUiState, model: ClearpostViewModel) {
    SectionCard(account.name) {
        Text(account.email)
        Text(account.health, color = Muted, fontSize = 12.sp)
        // A lastSyncAt of zero or less is shown as never.
        Text("Last sync: ${if (account.lastSyncAt > 0) dateTime(account.lastSyncAt) else "never"}", color = Muted, fontSize = 12.sp)
        // Sync is on when the id is absent from disabledAccountIds, so that set lists exclusions.
        // Mute is on when the id is present in mutedAccountIds.
        SwitchRow("Sync ${account.email}", account.id !in state.disabledAccountIds) { model.setAccountSyncEnabled(account.id, it) }
        SwitchRow("Mute ${account.email}", account.id in state.mutedAccountIds) { model.setAccountMuted(account.id, it) }
        // Folder mute state is keyed as account id, colon, display name; account a1 and folder
        // Inbox give "a1:Inbox". setFolderMuted receives the two parts separately.
        state.snapshot.folders.filter { it.accountId == account.id }.forEach { folder ->
            SwitchRow("Mute ${folder.displayName} (${folder.unreadCount} unread)", "${account.id}:${folder.displayName}" in state.mutedFolderKeys) { model.setFolderMuted(account.id, folder.displayName, it) }
        }
        ActionWrap {
            Button(onClick = { model.editAccount(account) }, content = StaticContent.editAccountButtonLabel)
            OutlinedButton(onClick = { model.testAccount(account.id) }, content = StaticContent.testAccountButtonLabel)
            OutlinedButton(onClick = { model.openAccount(account.id) }, content = StaticContent.openAccountButtonLabel)
            OutlinedButton(onClick = { model.deleteAccount(account.id) }, content = StaticContent.deleteAccountButtonLabel)
        }
    }
}

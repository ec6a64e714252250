/*
 * Holds fixed composable lambdas for button labels, placeholders and empty-state cards that
 * screens pass into Compose slots. Each is declared with the receiver its slot expects: RowScope
 * for Material3 button content, ColumnScope for card bodies, LazyItemScope for whole lazy-list
 * items, and none for placeholders, field labels and icons. The lambdas draw only Text or fixed
 * content, so what a button does stays with the onClick of the caller that receives the label. The
 * three empty-list items each wrap a matching "no entries" body in a titled SectionCard.
 */
package com.ralterio.mail.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Shared, state-free composable lambdas used by the screens in ClearpostApp. */
internal object StaticContent {
    /**
     * Each member is a val on an object, so every lambda is created once and the same instance is
     * passed on every recomposition. A `Spacer` with zero height takes up a layout slot but no
     * vertical space.
     */
    val emptySpacer: @Composable () -> Unit = { Spacer(modifier = Modifier.height(0.dp)) }

    /**
     * The `RowScope` receiver matches the content slot of Material3 buttons. This is the only
     * label with an explicit font size. The other labels take their size from the text style the
     * enclosing button provides.
     */
    val composeButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Compose", fontSize = 11.sp)
    }

    /**
     * Shows the same text as settingsEmptyTrashButtonLabel further down; each has its own
     * instance.
     */
    val emptyTrashButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Empty trash")
    }

    /**
     * Has no receiver because a text field placeholder slot takes a plain composable, not a
     * RowScope one.
     */
    val searchMailPlaceholder: @Composable () -> Unit = { Text(text = "Search mail") }

    /**
     * This is only the label; which sheet or dialog closes depends on the onClick of the button it
     * is passed to.
     */
    val closeButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Close")
    }

    val advancedButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Advanced")
    }

    /**
     * This holds no state. It always draws the same icon, with fixed arguments.
     */
    val searchIconContent: @Composable () -> Unit = { SearchIcon(ClearpostBlue, 30) }

    /**
     * The `ColumnScope` receiver stacks the two lines vertically. The "25" in the second line is
     * literal copy and is not read from any setting, so it will not follow a change to how sync
     * works.
     */
    val emptyMessageListContent: @Composable ColumnScope.() -> Unit = {
        Text(text = "No cached messages in this view.")
        Text(
            text = "Sync backfills folders once, then checks the newest 25 messages.",
            color = Muted,
            fontSize = 13.sp
        )
    }

    /**
     * Read and Unread are separate lambdas, so a caller that switches between them always passes
     * one of two stable instances.
     */
    val readButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Read")
    }

    val unreadButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Unread")
    }

    /**
     * The text Archive, like Junk below, also appears in the messageArchive, messageJunk,
     * searchArchive and searchJunk labels.
     */
    val archiveButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Archive")
    }

    val junkButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Junk")
    }

    /**
     * Shows Clear, the same text as clearScheduleButtonLabel in the scheduling group.
     */
    val clearSelectionButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Clear")
    }

    /**
     * Reply, Reply all and Forward differ only in their text; which reply is built is up to the
     * onClick of the button.
     */
    val replyButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Reply")
    }

    val replyAllButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Reply all")
    }

    val forwardButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Forward")
    }

    /**
     * This label has the same text as `unreadButtonLabel` but is a separate instance. Changing the
     * wording on the message screen therefore leaves the list-screen button unchanged. The same
     * applies to the other repeated labels such as Archive, Junk, Save, Edit and Delete.
     */
    val messageUnreadButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Unread")
    }

    val messageCalendarButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Calendar")
    }

    val messageContactButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Contact")
    }

    val messageRuleButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Rule")
    }

    val messageArchiveButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Archive")
    }

    val messageJunkButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Junk")
    }

    /**
     * The actions for all attachments come first, then the per-attachment Open, Share and Save.
     */
    val saveAllAttachmentsButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Save all")
    }

    /**
     * The folder is not named in the label; where the files go is decided by the caller.
     */
    val saveToLastFolderButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Save to last folder")
    }

    val shareAllAttachmentsButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Share all")
    }

    val forwardFilesButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Forward files")
    }

    val openAttachmentButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Open")
    }

    val shareAttachmentButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Share")
    }

    val saveAttachmentButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Save")
    }

    val addEventButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Add event")
    }

    /**
     * This is passed as the `content` of `SectionCard` in `emptyEventsItem`, so it keeps the
     * `ColumnScope` receiver.
     */
    val noEventsContent: @Composable ColumnScope.() -> Unit = {
        Text(text = "No local Android calendar events yet.")
    }

    /**
     * The `LazyItemScope` receiver lets this be handed directly to a lazy list `item`. The
     * referenced content lambda is read when this is invoked, not when the object is initialized.
     */
    val emptyEventsItem: @Composable LazyItemScope.() -> Unit = { SectionCard(title = "Events", content = noEventsContent) }

    val editEventButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Edit")
    }

    val shareEventButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Share")
    }

    /**
     * The three span labels carry only text; the span each one selects comes from the caller's
     * onClick, not from here.
     */
    val ninetyDaysButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "90 days")
    }

    val oneYearButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "1 year")
    }

    val twoYearsButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "2 years")
    }

    val syncDeviceCalendarButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Sync device calendar")
    }

    val addContactButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Add contact")
    }

    val mergeDuplicatesButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Merge duplicates")
    }

    /**
     * This is the body of emptyContactsItem below, which is why it keeps the ColumnScope receiver.
     */
    val noContactsContent: @Composable ColumnScope.() -> Unit = {
        Text(text = "No Android contacts yet.")
    }

    /**
     * This follows the same pattern as `emptyEventsItem`: a titled card whose body is the matching
     * "no entries" text declared above.
     */
    val emptyContactsItem: @Composable LazyItemScope.() -> Unit = { SectionCard(title = "Address book", content = noContactsContent) }

    /**
     * ContactItemContent passes this, emailContactButtonLabel and deleteContactButtonLabel to its
     * three buttons, in that order.
     */
    val editContactButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Edit")
    }

    val emailContactButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Email")
    }

    /**
     * The button that shows this in ContactItemContent calls deleteContact with the card's id.
     */
    val deleteContactButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Delete")
    }

    val addRuleButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Add rule")
    }

    /**
     * This is the body of emptyRulesItem, and its ColumnScope receiver matches SectionCard's
     * content parameter there.
     */
    val noRulesContent: @Composable ColumnScope.() -> Unit = {
        Text(text = "No Android rules yet.")
    }

    /**
     * This follows the same pattern as `emptyEventsItem`, and its body is `noRulesContent`.
     */
    val emptyRulesItem: @Composable LazyItemScope.() -> Unit = { SectionCard(title = "Automation", content = noRulesContent) }

    val editRuleButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Edit")
    }

    val deleteRuleButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Delete")
    }

    /**
     * AccountsTest clicks this by its exact text and waits for it to vanish after Open, so any
     * rewording breaks those tests.
     */
    val addImapAccountButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Add IMAP account")
    }

    /**
     * AccountsTest also matches this by exact text through click("Edit"), which presses the first
     * Edit on screen.
     */
    val editAccountButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Edit")
    }

    /**
     * AccountsTest's click("Test") relies on this exact text to start the account check.
     */
    val testAccountButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Test")
    }

    /**
     * Same text as openAttachmentButtonLabel; AccountsTest clicks the first exact Open on the
     * Settings screen.
     */
    val openAccountButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Open")
    }

    /**
     * AccountsTest's click("Delete") presses the first exact Delete, so another Delete placed
     * above this one on Settings would change which is hit.
     */
    val deleteAccountButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Delete")
    }

    val retryItemButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Retry")
    }

    val editItemButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Edit")
    }

    val deleteItemButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Delete")
    }

    val settingsEmptyTrashButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Empty trash")
    }

    /**
     * Battery access and Battery settings further down are separate labels with different text.
     */
    val batteryAccessButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Battery access")
    }

    /**
     * This is only the label; the page that opens is chosen by the button's onClick.
     */
    val openDownloadPageButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Open download page")
    }

    val shareDiagnosticsButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Share diagnostics")
    }

    val batterySettingsButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Battery settings")
    }

    /**
     * Shows Retry, as retryItemButtonLabel does; the Remove label below pairs with it.
     */
    val retryFailedButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Retry")
    }

    val removeFailedButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Remove")
    }

    /**
     * This is another receiver-less slot lambda, for a text field label rather than a button.
     */
    val messageFieldLabel: @Composable () -> Unit = {
        Text(text = "Message")
    }

    /**
     * The scheduling choices carry only text; the time each one sets comes from the caller, not
     * from these strings.
     */
    val oneHourButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "1 hour")
    }

    val fourHoursButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "4 hours")
    }

    val tomorrowButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Tomorrow")
    }

    val clearScheduleButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Clear")
    }

    val attachFilesButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Attach files")
    }

    val removeAttachmentButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Remove")
    }

    /**
     * The label for saving a draft reads Draft, not Save.
     */
    val saveDraftButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Draft")
    }

    val scheduleButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Schedule")
    }

    /**
     * This and saveFormButtonLabel are two separate Save labels; AccountsTest's click("Save")
     * presses whichever exact Save comes first.
     */
    val saveDialogButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Save")
    }

    val saveFormButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Save")
    }

    /**
     * Search is followed by From, Subject and Body and then by Archive, Junk and Trash, each with
     * its own lambda.
     */
    val searchButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Search")
    }

    val searchFromButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "From")
    }

    val searchSubjectButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Subject")
    }

    val searchBodyButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Body")
    }

    val searchArchiveButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Archive")
    }

    val searchJunkButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Junk")
    }

    /**
     * Any node with the exact text Trash, this label included, satisfies AccountsTest's
     * waitForText("Trash").
     */
    val searchTrashButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Trash")
    }

    /**
     * Another Save label, for saving searches, separate from the dialog and form ones.
     */
    val saveSearchButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Save")
    }
}

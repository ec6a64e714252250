/*
 * Renders the message at a given lazy-list index as a row. The row shows as selected when that
 * message's id is in the UI state's selected set, and it is wired to toggle, open and delete
 * callbacks.
 */
package com.ralterio.mail.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.ralterio.mail.data.MailMessage

internal class MailItemContent(
    private val items: List<MailMessage>,
    private val state: ClearpostUiState,
    private val model: ClearpostViewModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must come from this same list, or the lookup throws.
        val message = items[index]
        // Each callback is remembered with model and message as keys, so a new action object is
        // built only when one of them changes.
        MessageRow(
            message = message,
            selected = message.id in state.selectedMessageIds,
            onSelectionToggle = remember(model, message) { MailToggleAction(model, message) },
            onOpen = remember(model, message) { MailOpenAction(model, message) },
            onDelete = remember(model, message) { MailDeleteAction(model, message) }
        )
    }
}

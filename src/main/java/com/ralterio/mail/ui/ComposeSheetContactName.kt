/*
 * Shows a contact on one ellipsized line, falling back to the email when the name is empty or only
 * whitespace.
 */
package com.ralterio.mail.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

import com.ralterio.mail.data.ContactCard

@Composable
internal fun RowScope.ComposeSheetContactName(contact: ContactCard) {
    Text(contact.name.ifBlank { contact.email }, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

/*
 * Draws one row of a contact-picker lazy list as an outlined button that shows the contact through
 * ComposeSheetContactName and passes that contact to onPickContact when tapped.
 */
package com.ralterio.mail.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import com.ralterio.mail.data.ContactCard

internal class ComposeSheetItemContent(
	private val items: List<ContactCard>,
	private val onPickContact: (ContactCard) -> Unit,
) {
	@Composable
	operator fun invoke(scope: LazyItemScope, index: Int) {
		// Each row captures its own card, so a tap always passes the contact shown on that row.
		val card = items[index]
		OutlinedButton(
			onClick = { onPickContact(card) },
		) {
			ComposeSheetContactName(contact = card)
		}
	}
}

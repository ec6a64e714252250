/*
 * Draws one contact of a lazy list as a SectionCard built from the contact's name, always listing
 * the email and listing phone, company, group and notes only when present, then Edit, Email and
 * Delete buttons that call ClearpostViewModel. invoke reads items[index], so an index outside
 * items throws. Every click lambda captures that row's card, so each action applies to the contact
 * shown.
 */
package com.ralterio.mail.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.ralterio.mail.data.ContactCard

internal class ContactItemContent(
	private val items: List<ContactCard>,
	private val model: ClearpostViewModel,
) {
	@Composable
	operator fun invoke(scope: LazyItemScope, index: Int) {
		val card = items[index]
		SectionCard(card.name) {
			Text(
				text = card.email,
			)
			// Optional fields are shown only when not blank, so whitespace-only values are hidden
			// too.
			if (card.phone.isNotBlank()) {
				Text(
					text = card.phone,
				)
			}
			if (card.company.isNotBlank()) {
				Text(
					text = card.company,
					color = Muted,
				)
			}
			// Group is the only optional line with a fixed prefix, its own colour and a 12 sp
			// size; the others show the raw value.
			if (card.groupName.isNotBlank()) {
				Text(
					text = "Group: ${card.groupName}",
					color = ClearpostBlue,
					fontSize = 12.sp,
				)
			}
			if (card.notes.isNotBlank()) {
				Text(
					text = card.notes,
					color = Muted,
				)
			}
			ActionWrap {
				Button(
					onClick = { model.editContact(card) },
					content = StaticContent.editContactButtonLabel,
				)
				// Composing starts a draft addressed to this card's email and leaves every other
				// draft field at its default.
				OutlinedButton(
					onClick = { model.showCompose(true, draft = ComposeDraft(to = card.email)) },
					content = StaticContent.emailContactButtonLabel,
				)
				// Delete passes only the id, not the card itself.
				OutlinedButton(
					onClick = { model.deleteContact(card.id) },
					content = StaticContent.deleteContactButtonLabel,
				)
			}
		}
	}
}

/*
 * Callback taking no arguments that hands only its captured message's id to toggleSelectedMessage.
 */
package com.ralterio.mail.ui

import com.ralterio.mail.data.MailMessage

internal class MailToggleAction(
	private val model: ClearpostViewModel,
	private val message: MailMessage,
) : () -> Unit {
	override fun invoke() {
		model.toggleSelectedMessage(message.id)
	}
}

/*
 * Callback taking no arguments that passes its captured message to the view model's deleteMessage
 * when invoked.
 */
package com.ralterio.mail.ui

import com.ralterio.mail.data.MailMessage

internal class MailDeleteAction(
	private val model: ClearpostViewModel,
	private val message: MailMessage,
) : () -> Unit {
	override fun invoke() {
		model.deleteMessage(message)
	}
}

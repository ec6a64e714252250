/*
 * Binds a contact to its pick callback as a no-argument function that reports that contact when
 * invoked.
 */
package com.ralterio.mail.ui

import com.ralterio.mail.data.ContactCard

internal class ComposeSheetPickContact(
    private val onPickContact: (ContactCard) -> Unit,
    private val contact: ContactCard,
) : () -> Unit {
    override fun invoke() {
        onPickContact(contact)
    }
}

package com.ralterio.mail.ui

import com.ralterio.mail.data.ContactCard

/**
 * Ignores the contact and always returns null; Nothing? permits no other value.
 */
internal object ComposeSheetNullLambda : Function1<ContactCard, Nothing?> {
    override fun invoke(p1: ContactCard): Nothing? = null
}

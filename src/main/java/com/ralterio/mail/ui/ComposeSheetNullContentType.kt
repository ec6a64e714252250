/*
 * Because Nothing? is a subtype of Any?, this fits ComposeSheetItemContentType's contentType and
 * gives every row a null type.
 */
package com.ralterio.mail.ui

import com.ralterio.mail.data.ContactCard

/**
 * Ignores the contact and always returns null; Nothing? permits no other value.
 */
internal object ComposeSheetNullContentType : (ContactCard) -> Nothing? {
    override fun invoke(contact: ContactCard): Nothing? = null
}

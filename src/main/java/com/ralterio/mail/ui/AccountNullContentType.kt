/*
 * A function object that maps every mail account to null, so all accounts share one type.
 */
package com.ralterio.mail.ui

import com.ralterio.mail.data.MailAccount

internal object AccountNullContentType : (MailAccount) -> Nothing? {
    /**
     * Returns null for every account; the return type allows no other value.
     */
    override fun invoke(item: MailAccount): Nothing? = null
}

/*
 * Maps a list index to the content type that the supplied function gives the account at that
 * position.
 */
package com.ralterio.mail.ui

import com.ralterio.mail.data.MailAccount

internal class AccountItemContentType(
    private val contentType: (MailAccount) -> Any?,
    private val items: List<MailAccount>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

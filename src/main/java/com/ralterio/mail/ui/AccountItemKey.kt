/*
 * Maps a list index to the key that the supplied function produces for the account there.
 */
package com.ralterio.mail.ui

import com.ralterio.mail.data.MailAccount

internal class AccountItemKey(
    private val key: (MailAccount) -> Any,
    private val items: List<MailAccount>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

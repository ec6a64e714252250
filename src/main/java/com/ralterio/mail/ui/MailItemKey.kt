/*
 * Maps a list index to the key produced for the message at that position.
 */
package com.ralterio.mail.ui

import com.ralterio.mail.data.MailMessage

internal class MailItemKey(
    private val key: (MailMessage) -> Any,
    private val items: List<MailMessage>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

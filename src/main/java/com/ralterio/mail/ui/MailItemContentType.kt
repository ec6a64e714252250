/*
 * Maps a list index to the content type that the supplied function gives the message at that
 * position.
 */
package com.ralterio.mail.ui

import com.ralterio.mail.data.MailMessage

internal class MailItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<MailMessage>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

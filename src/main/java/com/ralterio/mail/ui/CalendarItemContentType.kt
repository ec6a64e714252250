package com.ralterio.mail.ui

import com.ralterio.mail.data.CalendarEvent

/**
 * Maps a list position to the content type of that event; index must be in range.
 */
internal class CalendarItemContentType(private val contentType: (Any?) -> Any?, private val items: List<CalendarEvent>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

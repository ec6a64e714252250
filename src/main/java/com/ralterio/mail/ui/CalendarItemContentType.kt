/*
 * Adapts a per-event content type function into an index-based lookup over a fixed event list.
 */
package com.ralterio.mail.ui

import com.ralterio.mail.data.CalendarEvent

internal class CalendarItemContentType(private val contentType: (CalendarEvent) -> Any?, private val items: List<CalendarEvent>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/*
 * Turns a per-event key function into an index-based key lookup over the given events.
 */
package com.ralterio.mail.ui

import com.ralterio.mail.data.CalendarEvent

internal class CalendarItemKey(private val key: (CalendarEvent) -> Any, private val items: List<CalendarEvent>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

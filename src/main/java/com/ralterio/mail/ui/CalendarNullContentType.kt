/*
 * Maps every calendar event to null, so all event rows share one content type.
 */
package com.ralterio.mail.ui

import com.ralterio.mail.data.CalendarEvent

/**
 * Ignores the event and always returns null; Nothing? permits no other value.
 */
internal object CalendarNullContentType : (CalendarEvent) -> Nothing? {
    override fun invoke(event: CalendarEvent): Nothing? = null
}

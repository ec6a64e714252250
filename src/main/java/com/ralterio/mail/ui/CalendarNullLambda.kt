package com.ralterio.mail.ui

import com.ralterio.mail.data.CalendarEvent

/**
 * Ignores the event and always returns null; Nothing? permits no other value.
 */
internal object CalendarNullLambda : Function1<CalendarEvent, Nothing?> {
    override fun invoke(p1: CalendarEvent): Nothing? = null
}

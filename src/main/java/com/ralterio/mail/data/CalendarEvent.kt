/*
 * Holds one calendar entry; the defaulted fields match the column defaults of the calendar_events
 * table.
 */
package com.ralterio.mail.data

data class CalendarEvent(
    val id: String, val title: String, val startsAt: Long, val endsAt: Long,
    val type: String, val location: String, val attendees: String,
    val notes: String, val sourceMessageId: String, val reminderMinutes: Int = 10,
    val recurrence: String = "none", val status: String = "confirmed",
    val externalCalendarId: String = "", val externalEventId: String = ""
)

/*
 * Holds an event's editable fields as one immutable value, with start and end times kept as text.
 */
package com.ralterio.mail.ui

/**
 * With no arguments it defaults to type meeting, status confirmed, recurrence none and
 * reminderMinutes 10.
 */
data class EventDraft(
    val id: String = "",
    val title: String = "",
    val startsAtText: String = "",
    val endsAtText: String = "",
    val type: String = "meeting",
    val location: String = "",
    val attendees: String = "",
    val notes: String = "",
    val sourceMessageId: String = "",
    val reminderMinutes: Int = 10,
    val recurrence: String = "none",
    val status: String = "confirmed"
)

/*
 * Renders the event at index as a card in a lazy list: a time range, details, and optional lines
 * shown only for non-blank fields, then buttons that pass the event or its id to the view model.
 */
package com.ralterio.mail.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.ralterio.mail.data.CalendarEvent

@Composable
internal fun LazyItemScope.CalendarItemContent(
    items: List<CalendarEvent>,
    model: ClearpostViewModel,
    index: Int,
) {
    // Throws if index falls outside items, so callers must pass an index from this same list.
    val event = items[index]
    SectionCard(title = event.title) {
        Text("${dateTime(event.startsAt)} - ${dateTime(event.endsAt)}")
        // Blank parts are filtered out before joining, so a blank type or location leaves no stray
        // separator, and two blanks give an empty line.
        Text(listOf(event.type, event.location).filter { it.isNotBlank() }.joinToString(" | "), color = Muted)
        Text(
            "Reminder: ${reminderLabel(event.reminderMinutes)} | Repeat: ${event.recurrence} | ${event.status}",
            color = Muted,
            fontSize = 12.sp,
        )
        if (event.externalEventId.isNotBlank()) {
            Text("Device calendar linked", color = ClearpostBlue, fontSize = 12.sp)
        }
        if (event.attendees.isNotBlank()) Text(event.attendees)
        if (event.notes.isNotBlank()) Text(event.notes, color = Muted)
        if (event.sourceMessageId.isNotBlank()) Text("Linked mail item", color = ClearpostBlue)
        ActionWrap {
            Button(onClick = { model.editCalendarEvent(event) }) { Text("Edit") }
            OutlinedButton(onClick = { model.shareCalendarEvent(event) }) { Text("Share") }
            OutlinedButton(onClick = { model.deleteCalendarEvent(event.id) }) {
                // Only the label depends on the external link; both cases call deleteCalendarEvent
                // with the same id.
                Text(if (event.externalEventId.isNotBlank()) "Delete linked" else "Delete")
            }
        }
    }
}

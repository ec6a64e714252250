/*
 * Syncs the app's calendar events in ClearpostDatabase with a calendar in the Android calendar
 * provider, in both directions. sync chooses a visible, writable calendar. It first imports the
 * provider's events in a time window into the database, under ids of the form
 * "device-<calendarId>-<providerId>". It then exports local events that are unlinked or linked to
 * that calendar: it inserts or updates provider rows, records each new provider id back in the
 * database, and rewrites the attendee rows. Each public method returns an empty or failed result
 * unless both read and write calendar permissions are granted. Small helpers at the end translate
 * status and recurrence between the app's words and the provider's values.
 */
package com.ralterio.mail.sync

import android.Manifest
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.provider.CalendarContract
import androidx.core.content.ContextCompat
import com.ralterio.mail.data.CalendarEvent
import com.ralterio.mail.data.ClearpostDatabase
import com.ralterio.mail.data.DeviceCalendar
import com.ralterio.mail.data.int
import com.ralterio.mail.data.long
import com.ralterio.mail.data.string
import com.ralterio.mail.ui.toRRule
import java.util.TimeZone
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

class DeviceCalendarBridge(private val context: Context, private val database: ClearpostDatabase) {
    /**
     * Both permissions are required because sync reads and writes provider rows.
     */
    fun hasCalendarPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED

    fun calendars(): List<DeviceCalendar> {
        if (!hasCalendarPermission()) return emptyList()
        val projection = arrayOf(
            CalendarContract.Calendars._ID,
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
            CalendarContract.Calendars.ACCOUNT_NAME,
            CalendarContract.Calendars.ACCOUNT_TYPE,
            CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
        )
        // Only visible calendars are returned, sorted by display name ignoring case. A null cursor
        // falls through to the empty list below.
        context.contentResolver.query(
            CalendarContract.Calendars.CONTENT_URI,
            projection,
            "${CalendarContract.Calendars.VISIBLE} = 1",
            null,
            "${CalendarContract.Calendars.CALENDAR_DISPLAY_NAME} COLLATE NOCASE",
        )?.use { cursor ->
            return buildList {
                while (cursor.moveToNext()) {
                    // Contributor access or any higher level, such as editor or owner, counts as
                    // writable.
                    val access = cursor.int(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL)
                    add(
                        DeviceCalendar(
                            id = cursor.long(CalendarContract.Calendars._ID).toString(),
                            name = cursor.string(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME).ifBlank { "Calendar" },
                            accountName = cursor.string(CalendarContract.Calendars.ACCOUNT_NAME),
                            accountType = cursor.string(CalendarContract.Calendars.ACCOUNT_TYPE),
                            writable = access >= CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR,
                        ),
                    )
                }
            }
        }
        return emptyList()
    }

    fun sync(calendarId: String, pastDays: Int = 1, futureDays: Int = 365): CalendarSyncResult {
        if (!hasCalendarPermission()) return CalendarSyncResult(false, "Calendar permission is required before Google/device calendar sync can run.", 0, 0)
        // If the requested id is missing or read-only, the first writable calendar in name order
        // is used instead. The provider is queried once for each attempt.
        val calendar = calendars().firstOrNull { it.id == calendarId && it.writable }
            ?: calendars().firstOrNull { it.writable }
            ?: return CalendarSyncResult(false, "No writable Android calendar is available. Add or enable a Google calendar on this device.", 0, 0)
        // Ranges are clamped: pastDays to 0..3650 and futureDays to 1..3650. For example, pastDays
        // -5 becomes 0.
        val imported = importEvents(calendar.id, pastDays.coerceIn(0, 3650), futureDays.coerceIn(1, 3650))
        // Export runs after import, so the events just imported, which are linked to this calendar
        // with a provider id, are written back through update rather than inserted again. They are
        // counted in exported too.
        val exported = exportEvents(calendar.id)
        return CalendarSyncResult(true, "Synced ${calendar.name}: imported $imported, exported $exported.", imported, exported)
    }

    fun deleteLinkedEvent(event: CalendarEvent): Boolean {
        if (!hasCalendarPermission()) return false
        // A blank or non-numeric link returns false without touching the provider. Exceptions
        // raised by the delete also end as false.
        val eventId = event.externalEventId.toLongOrNull() ?: return false
        val uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId)
        return runCatching { context.contentResolver.delete(uri, null, null) > 0 }.getOrDefault(false)
    }

    private fun importEvents(calendarId: String, pastDays: Int, futureDays: Int): Int {
        val projection = arrayOf(
            CalendarContract.Events._ID,
            CalendarContract.Events.TITLE,
            CalendarContract.Events.DTSTART,
            CalendarContract.Events.DTEND,
            CalendarContract.Events.EVENT_LOCATION,
            CalendarContract.Events.DESCRIPTION,
            CalendarContract.Events.RRULE,
            CalendarContract.Events.STATUS,
        )
        // The window is measured from now, and an event qualifies only if its start falls inside
        // it. With pastDays 1, an event that began two days ago and is still running is not
        // imported. The 24L factor keeps the arithmetic in Long.
        val start = System.currentTimeMillis() - pastDays * 24L * 60L * 60L * 1000L
        val end = System.currentTimeMillis() + futureDays * 24L * 60L * 60L * 1000L
        val cursor = context.contentResolver.query(
            CalendarContract.Events.CONTENT_URI,
            projection,
            "${CalendarContract.Events.CALENDAR_ID} = ? AND ${CalendarContract.Events.DTSTART} BETWEEN ? AND ?",
            arrayOf(calendarId, start.toString(), end.toString()),
            "${CalendarContract.Events.DTSTART} ASC",
        ) ?: return 0
        var imported = 0
        cursor.use {
            while (cursor.moveToNext()) {
                val providerId = cursor.long(CalendarContract.Events._ID).toString()
                val startMillis = cursor.long(CalendarContract.Events.DTSTART)
                // An end that is missing or not after the start becomes one hour after the start.
                // Example: start 9:00 and end 9:00 gives an end of 10:00.
                val endMillis = cursor.long(CalendarContract.Events.DTEND).takeIf { it > startMillis } ?: (startMillis + 60L * 60L * 1000L)
                // The id is built from the calendar id and provider id, so the same provider event
                // maps to the same local id on every sync.
                database.saveCalendarEvent(
                    CalendarEvent(
                        id = "device-$calendarId-$providerId",
                        title = cursor.string(CalendarContract.Events.TITLE).ifBlank { "Calendar event" },
                        startsAt = startMillis,
                        endsAt = endMillis,
                        type = "device",
                        location = cursor.string(CalendarContract.Events.EVENT_LOCATION),
                        "",
                        notes = cursor.string(CalendarContract.Events.DESCRIPTION),
                        "",
                        recurrence = cursor.string(CalendarContract.Events.RRULE).ifBlank { "none" },
                        status = providerStatus(cursor.int(CalendarContract.Events.STATUS)),
                        externalCalendarId = calendarId,
                        externalEventId = providerId,
                    ),
                )
                imported += 1
            }
        }
        return imported
    }

    private fun exportEvents(calendarId: String): Int {
        // Events linked to a different calendar are left out, so one local event is never exported
        // to two calendars.
        val local = database.calendarEvents()
            .filter { it.externalCalendarId.isNullOrBlank() || it.externalCalendarId == calendarId }
        var exported = 0
        local.forEach { event ->
            val existingId = event.externalEventId?.takeIf { it.isNotBlank() }
            val values = ContentValues().apply {
                // The return@forEach skips the whole event. A non-numeric calendar id therefore
                // exports nothing at all.
                calendarId.toLongOrNull()?.let { put(CalendarContract.Events.CALENDAR_ID, it) } ?: return@forEach
                put(CalendarContract.Events.TITLE, event.title.ifBlank { "Calendar event" })
                put(CalendarContract.Events.DTSTART, event.startsAt)
                // The end is pushed to at least 15 minutes after the start. Example: 9:00 to 9:05
                // is written as 9:00 to 9:15.
                put(CalendarContract.Events.DTEND, event.endsAt.coerceAtLeast(event.startsAt + 15L * 60L * 1000L))
                // Times are written in the device's current time zone.
                put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().id)
                put(CalendarContract.Events.EVENT_LOCATION, event.location)
                put(CalendarContract.Events.DESCRIPTION, event.notes)
                put(CalendarContract.Events.STATUS, toProviderStatus(event.status))
                // With no rule, no RRULE column is sent. On an update, whatever rule the provider
                // row already has is left in place.
                toProviderRRule(event.recurrence)?.let { put(CalendarContract.Events.RRULE, it) }
            }
            if (existingId == null) {
                // If the insert fails, the event stays unlinked and is tried again on the next
                // sync.
                val uri = context.contentResolver.insert(CalendarContract.Events.CONTENT_URI, values) ?: return@forEach
                val providerId = ContentUris.parseId(uri).toString()
                // The link is stored before the attendees are written, so a later attendee failure
                // does not cause a duplicate insert.
                database.updateCalendarExternalLink(event.id, calendarId, providerId)
                writeAttendees(providerId, event.attendees)
                exported += 1
            } else {
                // A stored link that is not numeric skips the event, and it is never inserted
                // again.
                val uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, existingId.toLongOrNull() ?: return@forEach)
                // If the provider row was deleted, the update affects 0 rows. The event is then
                // neither counted nor recreated, and its link stays as it is.
                if (context.contentResolver.update(uri, values, null, null) > 0) {
                    writeAttendees(existingId, event.attendees)
                    exported += 1
                }
            }
        }
        return exported
    }

    private fun writeAttendees(eventId: String, attendees: String) {
        val entries = attendees.split(',', ';')
            .map { it.trim() }
            .filter { it.contains("@") }
            .distinct()
        // An empty list leaves the provider's existing attendees untouched rather than clearing
        // them.
        if (entries.isEmpty()) return
        // All attendee rows for the event are deleted and then reinserted, so the provider's list
        // matches the app's.
        context.contentResolver.delete(CalendarContract.Attendees.CONTENT_URI, "${CalendarContract.Attendees.EVENT_ID} = ?", arrayOf(eventId))
        entries.forEach { email ->
            runCatching {
                // Each insert runs in its own runCatching, so one failure, including a non-numeric
                // event id in toLong, does not stop the others.
                context.contentResolver.insert(
                    CalendarContract.Attendees.CONTENT_URI,
                    ContentValues().apply {
                        put(CalendarContract.Attendees.EVENT_ID, eventId.toLong())
                        put(CalendarContract.Attendees.ATTENDEE_EMAIL, email)
                        put(CalendarContract.Attendees.ATTENDEE_TYPE, CalendarContract.Attendees.TYPE_REQUIRED)
                        put(CalendarContract.Attendees.ATTENDEE_STATUS, CalendarContract.Attendees.ATTENDEE_STATUS_INVITED)
                    },
                )
            }
        }
    }

    /**
     * Provider status codes to the app's words; an unknown code reads as confirmed.
     */
    private fun providerStatus(status: Int): String = when (status) {
        CalendarContract.Events.STATUS_TENTATIVE -> "tentative"
        CalendarContract.Events.STATUS_CANCELED -> "cancelled"
        else -> "confirmed"
    }

    /**
     * Matching ignores case and surrounding spaces and accepts both spellings of cancelled.
     * Anything else becomes confirmed, the same default import uses. Example: " Tentative " maps
     * to tentative.
     */
    private fun toProviderStatus(status: String): Int = when (status.lowercase().trim()) {
        "tentative" -> CalendarContract.Events.STATUS_TENTATIVE
        "cancelled", "canceled" -> CalendarContract.Events.STATUS_CANCELED
        else -> CalendarContract.Events.STATUS_CONFIRMED
    }

    /**
     * The app's repeat words become the provider's RRULE value (no "RRULE:" prefix); an RRULE
     * imported from the provider is written back as it is; "none" gives no rule.
     */
    private fun toProviderRRule(recurrence: String): String? =
        recurrence.toRRule()?.removePrefix("RRULE:") ?: recurrence.trim().takeIf { it.startsWith("FREQ=", ignoreCase = true) }
}

/*
 * Checks the calendar tab from several sides. It covers form validation and editing, sharing an
 * event as iCalendar text, and two-way sync with the Android CalendarContract provider that
 * Robolectric backs. It also checks that the background sync worker posts due reminders. Local
 * events are read back through ClearpostDatabase and device events through direct provider
 * queries, so assertions look at stored rows, not only the screen. Permissions, provider calendars
 * and seeded events are set up before `launch`.
 */
package com.ralterio.mail

import android.Manifest
import android.app.NotificationManager
import android.content.ContentValues
import android.content.Intent
import android.provider.CalendarContract.Attendees
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.ralterio.mail.data.ClearpostDatabase
import com.ralterio.mail.data.ClearpostRepository
import com.ralterio.mail.sync.ClearpostSyncWorker
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class CalendarTest : AppTestBase() {
    /**
     * 24 × 3,600,000 = 86,400,000 ms.
     */
    private val day = 24 * 3_600_000L

    private fun events() = ClearpostDatabase(context).calendarEvents()

    /**
     * A calendar row is inserted for the account, and its id is parsed from the last segment of
     * the returned URI. The access level decides whether sync may treat the calendar as writable.
     */
    private fun addCalendar(name: String, access: Int): Long = context.contentResolver.insert(Calendars.CONTENT_URI, ContentValues().apply {
        put(Calendars.CALENDAR_DISPLAY_NAME, name)
        put(Calendars.ACCOUNT_NAME, "alice@example.org")
        put(Calendars.ACCOUNT_TYPE, "com.google")
        put(Calendars.CALENDAR_ACCESS_LEVEL, access)
        put(Calendars.VISIBLE, 1)
    })!!.lastPathSegment!!.toLong()

    /**
     * Each row is returned as strings in the order of the requested columns, so callers index by
     * column position (0 is the first column asked for).
     */
    private fun providerRows(uri: android.net.Uri, vararg columns: String) = context.contentResolver.query(uri, columns, null, null, null)!!.use { cursor ->
        buildList { while (cursor.moveToNext()) add(columns.indices.map { cursor.getString(it) }) }
    }

    @Test
    fun eventsAreTypedInEditedAndDeleted() {
        launch()
        click("Calendar")
        waitForText("No local Android calendar events yet.")
        click("Add event")
        click("Save")
        // With every field empty, the title error is the one reported.
        waitForText("Enter an event title.")
        type("Title", "Team sync")
        // Free text in the start field is rejected; only the stated pattern is accepted.
        type("Start (yyyy-MM-dd HH:mm)", "next week")
        click("Save")
        waitForText("Enter the start as yyyy-MM-dd HH:mm.")
        type("Start (yyyy-MM-dd HH:mm)", "2027-01-10 10:00")
        type("End (yyyy-MM-dd HH:mm)", "2027-01-10 11:30")
        type("Repeat (none, daily, weekly, weekdays, monthly, yearly)", "weekly")
        click("Save")
        waitForText("2027-01-10 10:00 - 2027-01-10 11:30")
        click("Edit")
        type("Title", "Team sync moved")
        click("Save")
        waitForText("Team sync moved")
        // Locally the recurrence is kept as the typed keyword, not as an RRULE; RRULE text is only
        // expected in exports.
        assertEquals(listOf("Team sync moved" to "weekly"), events().map { it.title to it.recurrence })
        click("Delete")
        waitForText("No local Android calendar events yet.")
    }

    @Test
    fun shareSendsTheEventAsICalendarText() {
        // The comma and semicolon in the title test escaping. The start of 1_800_000_000_000 ms is
        // expected back as a UTC DTSTART.
        runBlocking { ClearpostRepository(context).saveCalendarEvent("Plan, review; notes", 1_800_000_000_000, recurrence = "weekdays", location = "Room 1") }
        launch()
        while (shadowOf(context).nextStartedActivity != null) Unit // the start's permission requests
        click("Calendar")
        click("Share")
        val send = shadowOf(context).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val ics = send.getStringExtra(Intent.EXTRA_TEXT)!!.split("\r\n")
        // iCalendar lines end in CRLF, so the text is split on it. The title shows up with `\,`
        // and `\;` escapes, and "weekdays" becomes WEEKLY on Monday to Friday.
        assertTrue(ics.containsAll(listOf("BEGIN:VEVENT", "SUMMARY:Plan\\, review\\; notes", "LOCATION:Room 1", "DTSTART:20270115T080000Z", "RRULE:FREQ=WEEKLY;BYDAY=MO,TU,WE,TH,FR", "END:VCALENDAR")))
    }

    @Test
    fun deviceSyncImportsProviderEventsAndExportsLocalOnes() {
        // Calendar permissions are granted before launch so the sync button can reach the
        // provider.
        shadowOf(context).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        // The read-only calendar is listed but must not be chosen; "Phone", with owner access, is
        // the one writable target.
        addCalendar("Holidays", Calendars.CAL_ACCESS_READ)
        val phone = addCalendar("Phone", Calendars.CAL_ACCESS_OWNER)
        val now = System.currentTimeMillis()
        fun providerEvent(title: String, start: Long, status: Int) = context.contentResolver.insert(Events.CONTENT_URI, ContentValues().apply {
            put(Events.CALENDAR_ID, phone)
            put(Events.TITLE, title)
            put(Events.DTSTART, start)
            put(Events.DTEND, start + 3_600_000)
            put(Events.STATUS, status)
            put(Events.RRULE, "FREQ=MONTHLY")
        })
        // The first event is two days ahead, inside the window. The second is five days back,
        // outside the "1 day back" window. So exactly one import is expected.
        providerEvent("Dentist", now + 2 * day, Events.STATUS_TENTATIVE)
        providerEvent("Long ago", now - 5 * day, Events.STATUS_CONFIRMED)
        runBlocking {
            // This event lasts 300,000 ms (5 min), has three attendee entries split by both `;`
            // and `,`, one of them not an address, and uses the status spelling "cancelled".
            ClearpostRepository(context).saveCalendarEvent("Standup", now + day, now + day + 300_000, attendees = "a@example.org; b@example.org, not an address", recurrence = "weekdays", status = "cancelled")
        }
        launch()
        click("Calendar")
        waitForText("Holidays (read-only)")
        // 730 days is two years of 365 days.
        click("2 years")
        waitForText("Window: 1 day back, 730 days ahead")
        click("Sync device calendar")
        waitForText("Synced Phone: imported 1, exported 2.", timeoutMs = 10_000)
        val dentist = events().single { it.title == "Dentist" }
        // The imported event keeps its provider status and its RRULE as given, and is tagged as
        // type "device".
        assertEquals(listOf("tentative", "FREQ=MONTHLY", "device"), listOf(dentist.status, dentist.recurrence, dentist.type))
        // Columns 2 to 5 are DTSTART, DTEND, STATUS and RRULE. The export is expected to end
        // 900,000 ms (15 min) after the start, not 5 min, and to map "cancelled" to
        // STATUS_CANCELED.
        val standup = providerRows(Events.CONTENT_URI, Events._ID, Events.TITLE, Events.DTSTART, Events.DTEND, Events.STATUS, Events.RRULE).single { it[1] == "Standup" }
        assertEquals(listOf((now + day).toString(), (now + day + 900_000).toString(), Events.STATUS_CANCELED.toString(), "FREQ=WEEKLY;BYDAY=MO,TU,WE,TH,FR"), standup.subList(2, 6))
        // Attendee rows are matched by event id (column 0 of `standup`), and only the two real
        // addresses should have been written.
        assertEquals(listOf("a@example.org", "b@example.org"), providerRows(Attendees.CONTENT_URI, Attendees.EVENT_ID, Attendees.ATTENDEE_EMAIL).filter { it[0] == standup[0] }.map { it[1] })
        waitForText("Device calendar linked")
        click("Delete linked")
        // "Delete linked" has to remove the exported provider row, not just the local record.
        waitUntil { providerRows(Events.CONTENT_URI, Events.TITLE).none { it[0] == "Standup" } }
    }

    @Test
    fun withoutPermissionOrWritableCalendarTheBridgeSaysWhy() {
        addCalendar("Holidays", Calendars.CAL_ACCESS_READ)
        launch()
        click("Calendar")
        click("Sync device calendar")
        // Without permission the bridge reports the permission first. After the grant, the only
        // calendar is read-only, so the writable-calendar message follows.
        waitForText("Calendar permission is required before Google/device calendar sync can run.", timeoutMs = 10_000)
        shadowOf(context).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        click("Sync device calendar")
        waitForText("No writable Android calendar is available. Add or enable a Google calendar on this device.", timeoutMs = 10_000)
    }

    @Test
    fun workerPostsRemindersThatCameDueUnlessTurnedOff() {
        val now = System.currentTimeMillis()
        runBlocking {
            val repository = ClearpostRepository(context)
            // Start now + 300,000 with a 10-minute reminder puts the reminder at now − 300,000,
            // already due. The second event's reminder is about 7 days out and not due.
            repository.saveCalendarEvent("Call Bob", now + 300_000, reminderMinutes = 10)
            repository.saveCalendarEvent("Next week", now + 7 * day, reminderMinutes = 10)
        }
        val workManager = WorkManager.getInstance(context)
        fun runBackgroundWork() {
            // The ENQUEUED instance of the unique periodic work is picked; `single` fails if there
            // are none or several.
            val work = workManager.getWorkInfosForUniqueWork("clearpost.full-send-receive.background").get().single { it.state == WorkInfo.State.ENQUEUED }
            WorkManagerTestInitHelper.getTestDriver(context)!!.apply {
                // The test driver clears the delay and constraints so the worker runs now instead
                // of waiting for its schedule.
                setInitialDelayMet(work.id)
                setAllConstraintsMet(work.id)
            }
            waitUntil { workManager.getWorkInfoById(work.id).get()!!.state == WorkInfo.State.SUCCEEDED }
        }
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        // `commit` writes synchronously, so the preference is set before the worker reads it.
        context.getSharedPreferences("clearpost.ui", 0).edit().putBoolean("calendarNotificationsEnabled", false).commit()
        ClearpostSyncWorker.schedule(context)
        runBackgroundWork()
        assertTrue(notifications.allNotifications.isEmpty())
        // Notifications are turned back on and `lastReminderAt` is removed, so the next run is
        // expected to post the reminder the disabled run did not show.
        context.getSharedPreferences("clearpost.ui", 0).edit().putBoolean("calendarNotificationsEnabled", true).remove("lastReminderAt").commit()
        runBackgroundWork()
        assertEquals(listOf("Call Bob"), notifications.allNotifications.map { it.extras.getString("android.text") })
        // A third run must not post the same reminder again, so the count stays at one.
        runBackgroundWork()
        assertEquals(1, notifications.allNotifications.size)
    }
}

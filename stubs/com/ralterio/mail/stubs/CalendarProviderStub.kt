package com.ralterio.mail.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.CalendarContract
import org.robolectric.Robolectric

/**
 * Stand-in for the phone's calendar provider (CalendarContract) under Robolectric: calendars,
 * events and attendees are kept as rows of an in-memory SQLite database, queried, inserted,
 * updated and deleted as the app asks. Only the columns the app and its tests use exist.
 */
class CalendarProviderStub : ContentProvider() {
    private lateinit var database: SQLiteDatabase

    override fun onCreate(): Boolean {
        database = SQLiteDatabase.create(null)
        database.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, calendar_displayName TEXT, account_name TEXT, account_type TEXT, calendar_access_level INTEGER, visible INTEGER)")
        database.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, dtstart INTEGER, dtend INTEGER, eventLocation TEXT, description TEXT, rrule TEXT, eventStatus INTEGER, eventTimezone TEXT)")
        database.execSQL("CREATE TABLE attendees (_id INTEGER PRIMARY KEY, event_id INTEGER, attendeeEmail TEXT, attendeeType INTEGER, attendeeStatus INTEGER)")
        return true
    }

    private fun table(uri: Uri) = uri.pathSegments.first()

    /** A row's URI narrows the selection to that row. */
    private fun where(uri: Uri, selection: String?, args: Array<out String>?): Pair<String?, Array<out String>?> {
        val id = uri.pathSegments.getOrNull(1) ?: return selection to args
        return (listOfNotNull("_id = ?", selection?.let { "($it)" }).joinToString(" AND ")) to (arrayOf(id) + args.orEmpty())
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val (clause, args) = where(uri, selection, selectionArgs)
        return database.query(table(uri), projection, clause, args, null, null, sortOrder)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri = ContentUris.withAppendedId(uri, database.insertOrThrow(table(uri), null, values))

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val (clause, args) = where(uri, selection, selectionArgs)
        return database.update(table(uri), values, clause, args)
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val (clause, args) = where(uri, selection, selectionArgs)
        return database.delete(table(uri), clause, args)
    }

    override fun getType(uri: Uri): String? = null

    companion object {
        fun register(): CalendarProviderStub = Robolectric.setupContentProvider(CalendarProviderStub::class.java, CalendarContract.AUTHORITY)
    }
}

package com.ralterio.mail.sync

/**
 * Outcome of a device calendar sync; message is shown to the user as it is.
 */
data class CalendarSyncResult(
    val ok: Boolean,
    val message: String,
    val imported: Int,
    val exported: Int,
)

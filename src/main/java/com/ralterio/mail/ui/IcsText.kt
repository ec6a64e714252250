/*
 * iCalendar text helpers: escaping property values and mapping a repeat choice to an RRULE line.
 */
package com.ralterio.mail.ui

import java.util.Locale

/**
 * Backslashes are escaped first so those added by the later replacements are not doubled.
 */
internal fun String.escapeIcs(): String = replace("\\", "\\\\").replace("\n", "\\n").replace(",", "\\,").replace(";", "\\;")

/**
 * Case and surrounding spaces are ignored, and an unknown choice gives null.
 */
internal fun String.toRRule(): String? = when (lowercase(Locale.US).trim()) {
    "daily" -> "RRULE:FREQ=DAILY"
    "weekly" -> "RRULE:FREQ=WEEKLY"
    "weekdays" -> "RRULE:FREQ=WEEKLY;BYDAY=MO,TU,WE,TH,FR"
    "monthly" -> "RRULE:FREQ=MONTHLY"
    "yearly" -> "RRULE:FREQ=YEARLY"
    else -> null
}

/*
 * Holds one device calendar's id, name, owning account and whether it is writable.
 */
package com.ralterio.mail.data

data class DeviceCalendar(
    val id: String,
    val name: String,
    val accountName: String,
    val accountType: String,
    val writable: Boolean
)

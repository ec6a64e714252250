/*
 * Holds one mail account's IMAP and SMTP settings and its sync bookkeeping.
 */
package com.ralterio.mail.data

/**
 * Both timestamps default to construction time in epoch milliseconds, while lastSyncAt starts at 0
 * with health "Not synced".
 */
data class MailAccount(
    val id: String,
    val name: String,
    val email: String,
    val username: String,
    val imapHost: String,
    val imapPort: Int,
    val smtpHost: String,
    val smtpPort: Int,
    val newestLimit: Int = 25,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val lastSyncAt: Long = 0L,
    val health: String = "Not synced"
)

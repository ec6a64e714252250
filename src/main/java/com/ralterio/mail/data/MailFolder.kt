/*
 * Holds one account's folder, linked by accountId; counts and lastSyncAt default to 0.
 */
package com.ralterio.mail.data

data class MailFolder(
    val id: String,
    val accountId: String,
    val name: String,
    val displayName: String,
    val messageCount: Int = 0,
    val unreadCount: Int = 0,
    val lastSyncAt: Long = 0L
)

/*
 * Record of one action and its payload aimed at a message by account, folder and uid, tracking
 * status and attempts.
 */
package com.ralterio.mail.data

data class RemoteAction(
    val id: String,
    val accountId: String,
    val messageId: String,
    val folder: String,
    val uid: Long,
    val action: String,
    val payload: String,
    val status: String,
    val attempts: Int,
    val lastError: String,
    val createdAt: Long,
    val updatedAt: Long,
)

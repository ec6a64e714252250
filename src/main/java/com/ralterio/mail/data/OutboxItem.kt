/*
 * Immutable record of a queued outgoing message. scheduledAt defaults to 0 so callers may omit it;
 * every other field must be supplied.
 */
package com.ralterio.mail.data

data class OutboxItem(
    val id: String,
    val accountId: String,
    val to: String,
    val cc: String,
    val bcc: String,
    val subject: String,
    val body: String,
    val bodyFormat: String,
    val attachments: String,
    val scheduledAt: Long = 0L,
    val status: String,
    val error: String,
    val createdAt: Long,
    val updatedAt: Long
)

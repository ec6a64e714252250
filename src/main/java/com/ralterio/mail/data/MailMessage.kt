/*
 * Immutable record of one mail message's fields, keyed by id and accountId. As a data class it
 * compares by value and supports copy.
 */
package com.ralterio.mail.data

data class MailMessage(
    val id: String,
    val accountId: String,
    val folder: String,
    val uid: Long,
    val sender: String,
    val senderEmail: String,
    val recipients: String,
    val subject: String,
    val preview: String,
    val receivedAt: Long,
    val read: Boolean,
    val flagged: Boolean,
    val hasAttachments: Boolean,
    val attachmentNames: String,
    val bodyText: String,
    val bodyHtml: String,
    val cachedAt: Long
)

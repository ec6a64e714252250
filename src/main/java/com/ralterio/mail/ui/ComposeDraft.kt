/*
 * Bundles a message draft's recipients, content, attachments and schedule into one immutable
 * value; every field has a default, so ComposeDraft() is an empty draft with plain body format.
 */
package com.ralterio.mail.ui

data class ComposeDraft(
    val outboxId: String = "",
    val accountId: String = "",
    val to: String = "",
    val cc: String = "",
    val bcc: String = "",
    val subject: String = "",
    val body: String = "",
    val bodyFormat: String = "plain",
    val attachments: List<String> = emptyList(),
    val scheduledAt: Long = 0L,
    val scheduledAtText: String = ""
)

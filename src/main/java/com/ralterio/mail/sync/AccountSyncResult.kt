package com.ralterio.mail.sync

/**
 * Outcome of one account's send/receive: status is "ok", "partial" or "failed".
 */
data class AccountSyncResult(
    val ok: Boolean,
    val status: String,
    val detail: String,
    val imported: Int,
    val sent: Int,
)

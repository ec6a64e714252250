/*
 * Record of one account folder sync: times, status, detail, and header, body and sent counts.
 */
package com.ralterio.mail.data

data class SyncRun(
    val id: String,
    val accountId: String,
    val folder: String,
    val startedAt: Long,
    val finishedAt: Long,
    val status: String,
    val detail: String,
    val headers: Int,
    val bodies: Int,
    val sent: Int,
)

/*
 * Carries a detail string and five integer counts describing a sync outcome.
 */
package com.ralterio.mail.sync

data class SyncResult(
  val detail: String,
  val success: Int,
  val partial: Int,
  val failed: Int,
  val imported: Int,
  val sent: Int,
)

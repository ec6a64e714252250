package com.ralterio.mail.sync

/**
 * Running totals of one folder import pass; every count starts at zero.
 */
data class FolderImportResult(
    val total: Int = 0,
    val opened: Int = 0,
    val skipped: Int = 0,
    val failed: Int = 0,
    val imported: Int = 0,
    val fullBackfills: Int = 0,
    val incremental: Int = 0,
    val failures: List<String> = emptyList(),
)

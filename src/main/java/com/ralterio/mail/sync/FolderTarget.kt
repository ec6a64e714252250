package com.ralterio.mail.sync

/**
 * A local folder name and the server folder names (aliases) that stand for it.
 */
data class FolderTarget(val displayName: String, val keys: List<String>)

package com.ralterio.mail.sync

/**
 * Private to this file, so only code in this file can create or read it.
 */
private data class RemoteActionProcessResult(val total: Int, val done: Int)

package com.ralterio.mail.sync

/**
 * How many queued IMAP actions one run found and how many it carried out.
 */
internal data class RemoteActionProcessResult(val total: Int, val done: Int)

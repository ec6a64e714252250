/*
 * Marks each message's read state, returning non-null results without duplicates.
 */
package com.ralterio.mail.data

private suspend fun ClearpostRepository.runMarkMessages(ids: Collection<String>, read: Boolean): List<String> =
    ids.mapNotNull { markRead(it, read) }.distinct()

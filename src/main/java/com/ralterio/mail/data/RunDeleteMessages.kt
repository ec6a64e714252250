/*
 * Calls deleteMessage for each id in turn, in iteration order.
 */
package com.ralterio.mail.data

private suspend fun ClearpostRepository.runDeleteMessages(ids: Collection<String>) {
    ids.forEach { deleteMessage(it) }
}

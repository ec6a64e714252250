/*
 * Calls moveMessage for each id in turn with the same folder.
 */
package com.ralterio.mail.data

private suspend fun ClearpostRepository.runMoveMessages(ids: Collection<String>, folder: String) {
    ids.forEach { moveMessage(it, folder) }
}

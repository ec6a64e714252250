/*
 * Sends a composed message now or later. Once an account and recipient are given, a parsed send
 * time after the current clock stores the message as scheduled and arms the send worker. Any other
 * time queues it and starts send/receive at once. Both paths reset the compose form and refresh.
 */
package com.ralterio.mail.ui

import com.ralterio.mail.data.ClearpostDatabase

internal suspend fun ClearpostViewModel.queueCompose(accountId: String, draft: ComposeDraft) {
    if (accountId.isBlank() || draft.to.isBlank()) {
        mutableUi.value = mutableUi.value.copy(status = "Choose an account and recipient before sending.")
        return
    }
    val scheduledAt = parseScheduledTime(draft.scheduledAtText)
    // A time equal to or before now is treated as send immediately.
    if (scheduledAt > System.currentTimeMillis()) {
        repository.queueMessage(accountId, draft.to, draft.subject, draft.body, draft.attachments, draft.cc, draft.bcc, draft.bodyFormat, draft.outboxId.ifBlank { ClearpostDatabase.newId("outbox") }, status = "scheduled", scheduledAt = scheduledAt)
        scheduleSendWorker(scheduledAt)
        mutableUi.value = mutableUi.value.copy(showCompose = false, composeDraft = ComposeDraft(), status = "Message scheduled for ${formatEventTime(scheduledAt)}.")
        refresh()
        return
    }
    repository.queueMessage(accountId, draft.to, draft.subject, draft.body, draft.attachments, draft.cc, draft.bcc, draft.bodyFormat, draft.outboxId.ifBlank { ClearpostDatabase.newId("outbox") })
    mutableUi.value = mutableUi.value.copy(showCompose = false, composeDraft = ComposeDraft(), status = "Message queued. Send/receive started.")
    refresh()
    sendReceive()
}

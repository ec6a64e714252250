/*
 * Schedules a composed message for later only. It rejects a missing account or recipient and any
 * send time not after now, then stores a scheduled outbox row, arms the send worker and resets the
 * form.
 */
package com.ralterio.mail.ui

import com.ralterio.mail.data.ClearpostDatabase

internal suspend fun ClearpostViewModel.scheduleComposeLater(accountId: String, draft: ComposeDraft) {
    if (accountId.isBlank() || draft.to.isBlank()) {
        mutableUi.value = mutableUi.value.copy(status = "Choose an account and recipient before scheduling.")
        return
    }
    val scheduledAt = parseScheduledTime(draft.scheduledAtText)
    // Unlike queueCompose, a past time is rejected instead of sent at once.
    if (scheduledAt <= System.currentTimeMillis()) {
        mutableUi.value = mutableUi.value.copy(status = "Enter a future send time.")
        return
    }
    repository.queueMessage(accountId, draft.to, draft.subject, draft.body, draft.attachments, draft.cc, draft.bcc, draft.bodyFormat, draft.outboxId.ifBlank { ClearpostDatabase.newId("outbox") }, status = "scheduled", scheduledAt = scheduledAt)
    scheduleSendWorker(scheduledAt)
    mutableUi.value = mutableUi.value.copy(showCompose = false, composeDraft = ComposeDraft(), status = "Message scheduled for ${formatEventTime(scheduledAt)}.")
    refresh()
}

/*
 * Saves the compose form as a draft outbox row, needing only an account, then clears the form and
 * refreshes.
 */
package com.ralterio.mail.ui

import com.ralterio.mail.data.ClearpostDatabase

internal suspend fun ClearpostViewModel.saveComposeDraft(accountId: String, draft: ComposeDraft) {
    if (accountId.isBlank()) {
        mutableUi.value = mutableUi.value.copy(status = "Choose an account before saving a draft.")
        return
    }
    // Keeps the draft's stored scheduledAt and reuses a non-blank outbox id.
    repository.queueMessage(accountId, draft.to, draft.subject, draft.body, draft.attachments, draft.cc, draft.bcc, draft.bodyFormat, draft.outboxId.ifBlank { ClearpostDatabase.newId("outbox") }, status = "draft", scheduledAt = draft.scheduledAt)
    mutableUi.value = mutableUi.value.copy(showCompose = false, composeDraft = ComposeDraft(), status = "Draft saved.")
    refresh()
}

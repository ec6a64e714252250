/*
 * Stores a contact from the editor draft under the given email, then closes the editor and
 * refreshes.
 */
package com.ralterio.mail.ui

import com.ralterio.mail.data.ClearpostDatabase

internal suspend fun ClearpostViewModel.saveContact(email: String, draft: ContactDraft) {
    if (email.isBlank()) {
        mutableUi.value = mutableUi.value.copy(status = "Enter an email address.")
        return
    }
    // A blank draft id means a new contact, so a fresh id is generated.
    repository.saveContact(draft.name, email, draft.phone, draft.company, draft.groupName, draft.notes, draft.id.ifBlank { ClearpostDatabase.newId("contact") })
    mutableUi.value = mutableUi.value.copy(showContactEditor = false, contactDraft = ContactDraft(), status = "Contact saved")
    refresh()
}

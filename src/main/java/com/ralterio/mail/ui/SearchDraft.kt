/*
 * Holds search input as five text fields plus three boolean filters defaulting to false.
 */
package com.ralterio.mail.ui

data class SearchDraft(
    val from: String = "",
    val to: String = "",
    val subject: String = "",
    val body: String = "",
    val attachment: String = "",
    val unreadOnly: Boolean = false,
    val attachmentsOnly: Boolean = false,
    val flaggedOnly: Boolean = false,
)

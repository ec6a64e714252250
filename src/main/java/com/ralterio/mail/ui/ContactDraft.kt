/*
 * Holds a contact's editable fields as one immutable value; every field defaults to an empty
 * string.
 */
package com.ralterio.mail.ui

data class ContactDraft(
    val id: String = "",
    val name: String = "",
    val email: String = "",
    val phone: String = "",
    val company: String = "",
    val groupName: String = "",
    val notes: String = ""
)

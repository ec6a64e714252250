/*
 * Holds one contact's details; optional fields default to empty, and updatedAt defaults to the
 * construction time.
 */
package com.ralterio.mail.data

data class ContactCard(
    val id: String,
    val name: String,
    val email: String,
    val phone: String = "",
    val company: String = "",
    val groupName: String = "",
    val notes: String = "",
    val updatedAt: Long = System.currentTimeMillis()
)

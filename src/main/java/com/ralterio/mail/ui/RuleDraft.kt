/*
 * Holds a rule's id, name, condition and action as immutable text.
 */
package com.ralterio.mail.ui

data class RuleDraft(
    val id: String = "",
    val name: String = "",
    val condition: String = "",
    val action: String = "",
)

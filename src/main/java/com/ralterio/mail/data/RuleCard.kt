/*
 * Named condition and action rule; updatedAt defaults to construction time.
 */
package com.ralterio.mail.data

data class RuleCard(
    val id: String,
    val name: String,
    val condition: String,
    val action: String,
    val enabled: Boolean,
    val updatedAt: Long = System.currentTimeMillis(),
)

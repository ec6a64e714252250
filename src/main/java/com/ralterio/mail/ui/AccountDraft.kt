/*
 * Holds editable account fields as strings, all blank except the ports, which default to 993 and
 * 465.
 */
package com.ralterio.mail.ui

data class AccountDraft(
  val id: String = "",
  val name: String = "",
  val email: String = "",
  val username: String = "",
  val password: String = "",
  val imapHost: String = "",
  val imapPort: String = "993",
  val smtpHost: String = "",
  val smtpPort: String = "465",
)

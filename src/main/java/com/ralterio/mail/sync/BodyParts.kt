package com.ralterio.mail.sync

/**
 * Plain and HTML bodies of a message; either may be empty.
 */
data class BodyParts(val text: String = "", val html: String = "")

package com.ralterio.mail.sync

/**
 * Thrown while a message is built, before SMTP is contacted, when its attachments are too large.
 */
class AttachmentLimitException(message: String) : Exception(message)

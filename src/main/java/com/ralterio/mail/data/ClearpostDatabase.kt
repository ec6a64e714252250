package com.ralterio.mail.data

import android.database.Cursor

/**
 * Arguments are positional, so this order must follow the MailMessage constructor. Flags are
 * stored as integers, and only 1 reads as true.
 */
private fun Cursor.toMessage() = MailMessage(
    string("id"), string("account_id"), string("folder"), long_("uid"),
    string("sender"), string("sender_email"), string("recipients"), string("subject"),
    string("preview"), long_("received_at"), int_("read") == 1,
    int_("flagged") == 1, int_("has_attachments") == 1, string("attachment_names"),
    string("body_text"), string("body_html"), long_("cached_at")
)

/**
 * A NULL value becomes an empty string; a missing column throws IllegalArgumentException.
 */
private fun Cursor.string(column: String): String = getString(getColumnIndexOrThrow(column)).orEmpty()
/**
 * Unlike string(), a missing column also yields an empty string instead of throwing.
 */
private fun Cursor.optionalString(column: String): String = getColumnIndex(column).takeIf { it >= 0 }?.let { getString(it).orEmpty() }.orEmpty()
private fun Cursor.int_(column: String): Int = getInt(getColumnIndexOrThrow(column))
private fun Cursor.long_(column: String): Long = getLong(getColumnIndexOrThrow(column))

/**
 * Also positional: the order must follow the RemoteAction constructor.
 */
private fun Cursor.toRemoteAction() = RemoteAction(
    string("id"),
    string("account_id"),
    string("message_id"),
    string("folder"),
    long_("uid"),
    string("action"),
    string("payload"),
    string("status"),
    int_("attempts"),
    string("last_error"),
    long_("created_at"),
    long_("updated_at")
)

/**
 * Strips HTML blocks, CSS comments and CSS-looking lines from cached message
 * text so it can be shown as plain text.
 */
private fun cleanCachedMessageText(value: String): String = value
    .replace(
        Regex("""(?is)<(style|script|head|title|meta|xml)[^>]*>.*?</\1>"""),
        " "
    )
    .replace(Regex("""(?is)/\*.*?\*/"""), " ")
    .lineSequence()
    .map { it.trim() }
    .filterNot { line ->
        line.startsWith("@media", ignoreCase = true) ||
            (line.startsWith(".") && line.contains("{")) ||
            (line.contains("{") && line.contains("}") && line.contains(":")) ||
            line.contains("display:none", ignoreCase = true) ||
            line.contains("!important", ignoreCase = true) ||
            line.contains("max-height", ignoreCase = true) ||
            line.contains("-webkit-", ignoreCase = true)
    }
    .joinToString("\n")
    .replace(Regex("""[ \t]{2,}"""), " ")
    .replace(Regex("""\n{3,}"""), "\n\n")
    .trim()

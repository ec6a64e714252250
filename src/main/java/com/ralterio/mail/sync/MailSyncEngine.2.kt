package com.ralterio.mail.sync

import com.ralterio.mail.data.MailMessage

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import javax.mail.Address
import javax.mail.AuthenticationFailedException
import javax.mail.Flags
import javax.mail.Folder
import javax.mail.Message
import javax.mail.Multipart
import javax.mail.Part
import javax.mail.UIDFolder
import javax.mail.internet.InternetAddress

fun normalize(value: String) = value.lowercase().replace("/", ".").trim()

/**
 * Folders without UID support fall back to the message number, cut to Int; any failure of that
 * lookup gives null, not an exception.
 */
fun Folder.messageByUid(uid: Long): Message? = if (this is UIDFolder) getMessageByUID(uid) else runCatching { getMessage(uid.toInt()) }.getOrNull()

fun Message.toCachedMessage(accountId: String, folder: String, uidFolder: UIDFolder?): MailMessage {
    // The message-number fallback is the message's position in the folder, so it may change
    // between sessions.
    val uid = uidFolder?.getUID(this) ?: messageNumber.toLong()
    val sender = from?.firstOrNull()
    val senderAddress = sender.email()
    val senderName = sender.displayName().ifBlank { senderAddress.ifBlank { "Unknown sender" } }
    val subject = subject ?: "(no subject)"
    val body = extractBody()
    val attachmentNames = cacheAttachments()
    val received = receivedDate ?: sentDate
    val messageText = cleanMessageText(body.text.takeIf { it.isNotBlank() } ?: body.html.htmlToText())
    // The ID is "account:folder:uid", for example "a1:Inbox:42". Messages in "Sent" count as seen.
    // The preview is the first non-blank line, up to 180 characters. A missing date becomes the
    // cache time.
    return MailMessage("$accountId:$folder:$uid", accountId, folder, uid, senderName, senderAddress, allRecipients?.joinToString(", ") { it.email().ifBlank { it.toString() } }.orEmpty(), subject, messageText.lineSequence().firstOrNull { it.isNotBlank() }?.take(180).orEmpty(), received?.time ?: System.currentTimeMillis(), isSeen = flags?.contains(Flags.Flag.SEEN) == true || folder == "Sent", isFlagged = flags?.contains(Flags.Flag.FLAGGED) == true, hasAttachments = attachmentNames.isNotBlank(), attachmentNames = attachmentNames, bodyText = messageText, bodyHtml = body.html, cachedAtMillis = System.currentTimeMillis())
}

/**
 * Parts are walked depth-first, and the first non-blank plain and HTML bodies win. Other MIME
 * types add nothing.
 */
private fun Part.extractBody(): BodyParts = when {
    isMimeType("text/plain") -> BodyParts(cleanMessageText(safeStringContent()))
    isMimeType("text/html") -> BodyParts(html = safeStringContent())
    isMimeType("multipart/*") -> {
        val multipart = content as? Multipart ?: return BodyParts()
        var text = ""
        var html = ""
        repeat(multipart.count) { index ->
            val part = multipart.getBodyPart(index).extractBody()
            if (text.isBlank()) text = part.text
            if (html.isBlank()) html = part.html
        }
        BodyParts(text, html)
    }
    else -> BodyParts()
}

private fun Part.cacheAttachments(): String {
    val values = mutableListOf<String>()
    fun visit(part: Part) {
        val name = runCatching { part.fileName }.getOrNull()
        // Each entry is name, an empty field, and the base content type, separated by tabs, for
        // example "a.pdf\t\tapplication/pdf".
        if (!name.isNullOrBlank()) values += listOf(name, "", part.contentType.substringBefore(";").ifBlank { "application/octet-stream" }).joinToString("\t")
        if (part.isMimeType("multipart/*")) (part.content as? Multipart)?.let { multipart -> repeat(multipart.count) { visit(multipart.getBodyPart(it)) } }
    }
    visit(this)
    // Duplicates are removed, and entries are separated by newlines. No named parts gives "".
    return values.distinct().joinToString("\n")
}

private fun safePath(value: String) = value.replace(Regex("[^A-Za-z0-9._-]"), "_").take(120)

private fun Part.safeStringContent(): String = try {
    content?.toString()?.trim().orEmpty()
} catch (_: Exception) {
    ""
}

/**
 * Whole style, script and head blocks are removed before the generic tag pass. Breaks and
 * block-closing tags become newlines first, or the line structure would be lost.
 */
private fun String.htmlToText() = replace(Regex("(?is)<(style|script|head|title|meta|xml)[^>]*>.*?</\\1>"), " ")
    .replace(Regex("(?is)<!--[\\s\\S]*?-->"), " ")
    .replace(Regex("(?i)<br\\s*/?>"), "\n")
    .replace(Regex("(?i)</(p|div|tr|li|h[1-6])>"), "\n")
    .replace(Regex("<[^>]+>"), " ")
    .replace("&nbsp;", " ")
    .replace("&amp;", "&")
    .replace("&lt;", "<")
    .replace("&gt;", ">")
    .replace("&quot;", "\"")
    .replace("&#39;", "'")

private fun cleanMessageText(value: String): String {
    val withoutMarkup = value
        .replace(Regex("(?is)<(style|script|head|title|meta|xml)[^>]*>.*?</\\1>"), " ")
        .replace(Regex("(?is)/\\*.*?\\*/"), " ")
    // Drop lines that look like leftover CSS rules.
    val lines = withoutMarkup.lineSequence()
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
    // Runs of spaces or tabs collapse to one space, and 3 or more newlines collapse to one blank
    // line: "a   b\n\n\n\nc" becomes "a b\n\nc".
    return lines.joinToString("\n")
        .replace(Regex("[ \\t]{2,}"), " ")
        .replace(Regex("\\n{3,}"), "\n\n")
        .trim()
}

/**
 * Address types other than InternetAddress use toString(), so email() and displayName() then give
 * the same text.
 */
private fun Address?.email() = when (this) {
    is InternetAddress -> address.orEmpty()
    null -> ""
    else -> toString()
}

private fun Address?.displayName() = when (this) {
    is InternetAddress -> personal.orEmpty()
    null -> ""
    else -> toString()
}

/**
 * Gives up to three distinct messages from the cause chain, with the class name when a message is
 * blank, for example "Connect failed / Connection refused".
 */
fun Throwable.syncDetail(): String = generateSequence(this) { it.cause }
    .map { it.message?.takeIf(String::isNotBlank) ?: it.javaClass.simpleName }
    .distinct()
    .take(3)
    .joinToString(" / ")
    .ifBlank { javaClass.simpleName }

fun Throwable?.syncRecommendation(): String {
    if (this == null) return "Open Settings and test the account again."
    val chain = generateSequence(this) { it.cause }.toList()
    // Lowercased class names are included, so "unknownhost" and "timeout" also match exception
    // types by name.
    val text = chain.joinToString(" ") { error ->
        listOfNotNull(error.message, error.javaClass.simpleName).joinToString(" ")
    }.lowercase()

    // The first match wins, so an authentication failure takes precedence over network causes
    // further down the chain.
    return when {
        chain.any { it is AuthenticationFailedException } ||
            text.contains("authentication") ||
            text.contains("login failed") ||
            text.contains("invalid credentials") ->
            "Verify the username and app password, then use Settings > Test."

        chain.any { it is UnknownHostException } ||
            text.contains("unknownhost") ||
            text.contains("no address associated") ->
            "Check the IMAP/SMTP host names and DNS from this Android network."

        chain.any { it is SocketTimeoutException } ||
            text.contains("timeout") ||
            text.contains("timed out") ->
            "Check provider ports, firewall/VPN, mobile Wi-Fi, and Android battery/network restrictions."

        chain.any { it is ConnectException } ||
            text.contains("connection refused") ||
            text.contains("couldn't connect") ||
            text.contains("connection failure") ->
            "Check host, port, SSL mode, firewall/VPN, and whether the provider accepts IMAP/SMTP from Android."

        text.contains("password missing") ->
            "Edit the account and save the password into Android secure store."

        else ->
            "Open Settings > Test for step-by-step DNS, port, login, and SMTP diagnostics."
    }
}

/*
 * Fixes an account's IMAP and SMTP hosts using the domain after the email's "@". Each host is
 * trimmed and lowercased, and an empty or partial host is replaced by mail.<domain>.
 */
package com.ralterio.mail.data

import java.util.Locale

object MailHostRepair {
    fun repair(account: MailAccount): MailAccount {
        val domain = account.email.substringAfter("@", "").trim().lowercase(Locale.ROOT)
        // An email without "@", or a domain with no dot, returns the same account untouched.
        if (!domain.contains(".")) return account

        return account.copy(
            imapHost = repairHost(account.imapHost, domain),
            smtpHost = repairHost(account.smtpHost, domain)
        )
    }

    // Normalizes a server host; empty, bare "mail", "mail.<label>" or truncated
    // prefixes of "mail.<domain>" are replaced with "mail.<domain>".
    fun repairHost(host: String, emailDomain: String): String {
        val domain = emailDomain.trim().lowercase(Locale.ROOT)
        val value = host.trim().trimEnd('.').lowercase(Locale.ROOT)
        if (domain.isBlank() || !domain.contains(".")) return value
        if (value.isBlank()) return "mail.$domain"
        if (value == domain || value == "imap.$domain" || value == "smtp.$domain" || value == "mail.$domain") return value

        if (value == "mail" || (value.startsWith("mail.") && !value.removePrefix("mail.").contains("."))) {
            return "mail.$domain"
        }

        // With domain example.org, "mail.exa" (8 < 11 chars) is a prefix of mail.example.org and
        // is expanded; any other host falls through unchanged.
        if (value.length < domain.length && "mail.$domain".startsWith(value)) {
            return "mail.$domain"
        }

        return value
    }
}

/*
 * Creates or updates a mail account from form input, passes it through MailHostRepair.repair,
 * saves it to the database, and stores any password separately.
 */
package com.ralterio.mail.data

internal suspend fun ClearpostRepository.runAddAccount(
    id: String,
    name: String,
    email: String,
    username: String,
    imapHost: String,
    imapPort: Int,
    smtpHost: String,
    smtpPort: Int,
    password: String
): MailAccount {
    // A blank id, or an id that matches no stored account, leads to a newly generated id.
    val existing = if (id.isBlank()) null else database.accounts().find { it.id == id }
    // A blank name falls back to the email's local part, so jo@host gives jo.
    val account = MailHostRepair.repair(MailAccount(
        id = existing?.id ?: ClearpostDatabase.newId("account"),
        name = name.ifBlank { email.substringBefore("@").ifBlank { "Mail account" } },
        email = email.trim(),
        username = username.ifBlank { email }.trim(),
        imapHost = imapHost.trim(),
        imapPort = imapPort,
        smtpHost = smtpHost.trim(),
        smtpPort = smtpPort,
        newestLimit = 25,
        createdAt = existing?.createdAt ?: System.currentTimeMillis(),
        updatedAt = System.currentTimeMillis(),
        lastSyncAt = existing?.lastSyncAt ?: 0L,
        health = if (existing == null) "Saved on Android" else "Account settings updated"
    ))
    database.upsertAccount(account)
    // A blank password skips the credential store, so an edit need not re-enter it.
    if (password.isNotBlank()) credentialStore.savePassword(account.id, password)
    return account
}

/*
 * Restores mail accounts from a JSON file in the app's external files directory. run finds that
 * file and passes it to importReleaseConfig. The import parses an accounts array and skips entries
 * whose id the database already holds or that lack an email or either host. For the rest it fills
 * defaults, repairs and upserts the account, and saves any non-blank password. It then deletes the
 * file and its imported-name sibling. exportDebugConfig writes the same shape: version 1 plus one
 * object per account, including its password.
 */
package com.ralterio.mail.data

import android.content.Context
import com.ralterio.mail.security.CredentialStore
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

object ReleaseMigrationBridge {
    private const val FILE_NAME = "clearpost-restore.json"

    fun run(
        context: Context,
        database: ClearpostDatabase,
        credentialStore: CredentialStore,
    ) {
        // Without external storage, getExternalFilesDir returns null and nothing is imported.
        val dir = context.getExternalFilesDir(null) ?: return
        dir.mkdirs()
        val file = File(dir, FILE_NAME)
        importReleaseConfig(file, database, credentialStore)
    }

    private fun exportDebugConfig(
        file: File,
        database: ClearpostDatabase,
        credentialStore: CredentialStore,
    ) {
        val accounts = database.accounts()
        // With no accounts, no file is written, so an earlier file stays unchanged.
        if (accounts.isEmpty()) return

        val root = JSONObject()
            .put("version", 1)
            .put(
                "accounts",
                JSONArray().apply {
                    // A failing password lookup writes an empty string instead of aborting the
                    // whole export.
                    accounts.forEach { account ->
                        put(
                            JSONObject()
                                .put("id", account.id)
                                .put("name", account.name)
                                .put("email", account.email)
                                .put("username", account.username)
                                .put("imapHost", account.imapHost)
                                .put("imapPort", account.imapPort)
                                .put("smtpHost", account.smtpHost)
                                .put("smtpPort", account.smtpPort)
                                .put("newestLimit", account.newestLimit)
                                .put(
                                    "password",
                                    runCatching { credentialStore.password(account.id) }
                                        .getOrNull() ?: "",
                                ),
                        )
                    }
                },
            )

        file.writeText(root.toString(2), Charsets.UTF_8)
    }

    private fun importReleaseConfig(
        file: File,
        database: ClearpostDatabase,
        credentialStore: CredentialStore,
    ) {
        val renamed = File(file.parentFile, "clearpost-restore-imported.json")
        // Any leftover imported-name file is removed on every run, even when no restore file
        // exists.
        if (renamed.exists()) renamed.delete()
        if (!file.exists()) return

        // Unreadable or malformed JSON ends the import quietly and leaves the file in place for a
        // later run.
        val root = runCatching { JSONObject(file.readText(Charsets.UTF_8)) }.getOrNull() ?: return
        val accounts = root.optJSONArray("accounts") ?: return
        for (index in 0 until accounts.length()) {
            val item = accounts.optJSONObject(index) ?: continue
            val id = item.optString("id").ifBlank { ClearpostDatabase.newId("account") }
            // An account the app already has keeps its hosts and password.
            if (database.accounts().any { it.id == id }) continue
            // Name falls back to the email's part before "@", then to "Mail account". Username
            // falls back to the email. Missing ports become 993 and 465, and newestLimit becomes
            // 25.
            val configured = MailAccount(
                id = id,
                name = item.optString("name").ifBlank { item.optString("email").substringBefore("@").ifBlank { "Mail account" } },
                email = item.optString("email"),
                username = item.optString("username").ifBlank { item.optString("email") },
                imapHost = item.optString("imapHost"),
                imapPort = item.optInt("imapPort", 993),
                smtpHost = item.optString("smtpHost"),
                smtpPort = item.optInt("smtpPort", 465),
                newestLimit = item.optInt("newestLimit", 25),
                health = "Restored from debug build migration",
            )
            // Entries missing an email or either host are skipped, and their passwords are never
            // saved.
            if (
                configured.email.isBlank() ||
                configured.imapHost.isBlank() ||
                configured.smtpHost.isBlank()
            ) continue
            // The repaired account is stored before its password, and both use the same id.
            database.upsertAccount(MailHostRepair.repair(configured))
            val password = item.optString("password")
            if (password.isNotBlank()) credentialStore.savePassword(id, password)
        }
        // Both files are deleted after the loop, however many entries were skipped.
        file.delete()
        File(file.parentFile, "clearpost-restore-imported.json").delete()
    }
}

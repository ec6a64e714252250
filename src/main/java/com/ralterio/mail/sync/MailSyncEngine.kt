/*
 * Runs mail send/receive for accounts against IMAP and SMTP servers through JavaMail. It also
 * carries out single remote operations (move, delete, read flag, attachment download, emptying
 * trash) and a step-by-step account test. A sync pass for one account repairs its hosts, reads the
 * password from the credential store, sends queued outbox items, replays queued IMAP actions, and
 * imports six well-known folders into the database. It then records a SyncRun and the account
 * health. A process-wide flag in the companion lets only one send/receive pass run at a time; the
 * single remote operations do not check it. Server folders are looked up in a map keyed by
 * normalized full name and matched against alias lists.
 */
package com.ralterio.mail.sync

import android.content.Context
import android.net.Uri
import android.util.Log
import com.ralterio.mail.data.ClearpostDatabase
import com.ralterio.mail.data.MailAccount
import com.ralterio.mail.data.MailHostRepair
import com.ralterio.mail.data.MailMessage
import com.ralterio.mail.data.OutboxItem
import com.ralterio.mail.data.RemoteAction
import com.ralterio.mail.data.SyncRun
import com.ralterio.mail.security.CredentialStore
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Date
import java.util.Properties
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import javax.activation.DataHandler
import javax.mail.FetchProfile
import javax.mail.Flags
import javax.mail.Folder
import javax.mail.FolderClosedException
import javax.mail.Message
import javax.mail.Session
import javax.mail.Store
import javax.mail.Transport
import javax.mail.UIDFolder
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeBodyPart
import javax.mail.internet.MimeMessage
import javax.mail.internet.MimeMultipart
import javax.mail.util.ByteArrayDataSource
import kotlin.math.max
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.mail.Address
import javax.mail.AuthenticationFailedException
import javax.mail.Multipart
import javax.mail.Part

/**
 * Holds no mutable state of its own beyond its constructor dependencies. The only shared state is
 * SYNC_RUNNING in the companion object, which every instance in the process sees.
 */
class MailSyncEngine(
    private val context: Context,
    private val database: ClearpostDatabase,
    private val credentialStore: CredentialStore,
) {
    /**
     * Size of the newest-message window on an incremental import. With 100 messages in a folder,
     * messages 76 to 100 are fetched.
     */
    private val normalReceiveWindow = 25

    fun syncAll(): SyncResult {
        val accounts = database.accounts()
        // Returns before touching SYNC_RUNNING, so an empty account list never reports "already
        // running".
        if (accounts.isEmpty()) return SyncResult("No accounts configured", 0, 0, 0, 0, 0)
        return syncAccounts(accounts)
    }

    fun syncAccounts(accounts: List<MailAccount>): SyncResult {
        if (accounts.isEmpty()) return SyncResult("No accounts enabled for sync", 0, 0, 0, 0, 0)
        // A pass already in progress makes this call return at once with zero counts instead of
        // waiting. Nothing is recorded for the skipped accounts.
        if (!SYNC_RUNNING.compareAndSet(false, true)) {
            return SyncResult("Send/receive already running", 0, 0, 0, 0, 0)
        }
        return try {
            var ok = 0
            var failed = 0
            var partial = 0
            var imported = 0
            var sent = 0
            accounts.forEach { account ->
                val preparedAccount = repairTruncatedMailHosts(account)
                Log.i(TAG, "Starting send/receive for ${preparedAccount.email}")
                val result = syncAccountUnlocked(preparedAccount)
                Log.i(TAG, "Finished send/receive for ${preparedAccount.email}: ${result.detail}")
                imported += result.imported
                sent += result.sent
                // "partial" has to be tested before ok, because finish() reports ok = true for
                // both "ok" and "partial".
                if (result.status == "partial") partial++ else if (result.ok) ok++ else failed++
            }
            // For example, two accounts with one ok and one failed, 10 cached and 2 sent, give
            // "Checked 2 accounts: 1 ok, 0 partial, 1 failed, 10 cached, 2 sent".
            SyncResult(
                detail = "Checked ${accounts.size} account${if (accounts.size == 1) "" else "s"}: $ok ok, $partial partial, $failed failed, $imported cached, $sent sent",
                success = ok,
                partial = partial,
                failed = failed,
                imported = imported,
                sent = sent,
            )
        } finally {
            // Releases the flag even when the repair step or a non-Exception throwable escapes the
            // loop; otherwise no later pass could ever start.
            SYNC_RUNNING.set(false)
        }
    }

    fun syncAccount(account: MailAccount): AccountSyncResult {
        if (!SYNC_RUNNING.compareAndSet(false, true)) {
            // When another pass holds the flag, this reports ok with zero counts and records no
            // SyncRun for the account.
            return AccountSyncResult(ok = true, status = "ok", detail = "Send/receive already running", imported = 0, sent = 0)
        }
        return try {
            syncAccountUnlocked(repairTruncatedMailHosts(account))
        } finally {
            SYNC_RUNNING.set(false)
        }
    }

    /**
     * Runs five diagnostic steps in order and returns one line per step, joined by newlines. A
     * failed step does not stop the later ones. A missing or blank password returns before any
     * network access.
     */
    fun testAccount(account: MailAccount): String {
        val preparedAccount = repairTruncatedMailHosts(account)
        val steps = mutableListOf<String>()
        val password = credentialStore.password(preparedAccount.id)
        if (password.isNullOrBlank()) return "Password missing in Android secure store"

        // runCatching catches every throwable from the step. A failure is written with
        // syncDetail's cause chain and the advice picked by syncRecommendation.
        fun step(name: String, block: () -> String) {
            val result = runCatching { block() }
            steps += if (result.isSuccess) "$name: OK - ${result.getOrNull().orEmpty()}" else {
                val error = result.exceptionOrNull()!!
                "$name: FAILED - ${syncDetail(error)}. Recommended action: ${syncRecommendation(error)}"
            }
        }

        // Lists every address the IMAP host resolves to, separated by commas.
        step("IMAP DNS") {
            InetAddress.getAllByName(preparedAccount.imapHost).joinToString(", ") { it.hostAddress.orEmpty() }
        }
        step("IMAP port ${preparedAccount.imapPort}") {
            // A plain TCP connect bounded by CONNECT_TIMEOUT_MS, with no TLS or login. It
            // separates an unreachable port from a failed login.
            Socket().use { socket -> socket.connect(InetSocketAddress(preparedAccount.imapHost, preparedAccount.imapPort), CONNECT_TIMEOUT_MS) }
            "connected"
        }
        // Logs in, lists all server folders, and resolves the six standard targets. For each
        // target found, only its newest message is fetched and converted; nothing is cached.
        step("IMAP login, folders, and message fetch") {
            val store = connectStore(Session.getInstance(imapProperties(preparedAccount)), preparedAccount, password)
            try {
                val serverFolders = discoveredFolders(store)
                val folderDetails = resolvedFolderTargets(serverFolders).map { resolved ->
                    val folder = resolved.folder
                    if (folder == null) {
                        "${resolved.target.displayName}: not found"
                    } else {
                        // sampleFolderFetch yields 0 for an empty folder and 1 when the newest
                        // message converted.
                        val count = sampleFolderFetch(preparedAccount, folder, resolved.target.displayName)
                        "${resolved.target.displayName}: ${folder.fullName} sampled $count"
                    }
                }
                "folders: ${serverFolders.values.take(12).joinToString(", ") { it.fullName }.ifBlank { "no folders returned" }}; ${folderDetails.joinToString("; ")}"
            } finally {
                store.close()
            }
        }
        step("SMTP DNS") {
            InetAddress.getAllByName(preparedAccount.smtpHost).joinToString(", ") { it.hostAddress.orEmpty() }
        }
        step("SMTP login") {
            // connectSmtp retries up to three times with pauses, so a failing SMTP login can take
            // a while before it is reported.
            connectSmtp(Session.getInstance(smtpProperties(preparedAccount)), preparedAccount, password).close()
            "authenticated on ${preparedAccount.smtpHost}:${preparedAccount.smtpPort}"
        }
        return steps.joinToString("\n")
    }

    /**
     * Returns how many messages were flagged deleted in the server's trash folder. It returns 0
     * without error when no password is stored or no folder matches the trash aliases.
     */
    fun emptyRemoteTrash(account: MailAccount): Int {
        val preparedAccount = repairTruncatedMailHosts(account)
        val password = credentialStore.password(preparedAccount.id) ?: return 0
        val store = connectStore(Session.getInstance(imapProperties(preparedAccount)), preparedAccount, password)
        var deleted = 0
        try {
            // associateBy keeps the last folder when two full names normalize to the same key.
            val serverFolders = store.defaultFolder.list("*").associateBy { normalize(it.fullName) }
            val trashFolder = serverFolderFromAliases(serverFolders, trashAliases()) ?: return 0
            trashFolder.open(Folder.READ_WRITE)
            try {
                val count = trashFolder.messageCount
                deleted = count
                if (count > 0) {
                    trashFolder.getMessages(1, count).forEach { message ->
                        message.setFlag(Flags.Flag.DELETED, true)
                    }
                }
            } finally {
                // close(true) expunges, which is what actually removes the flagged messages from
                // the server.
                if (trashFolder.isOpen) trashFolder.close(true)
            }
        } finally {
            store.close()
        }
        return deleted
    }

    fun moveRemoteMessageToTrash(account: MailAccount, message: MailMessage) {
        // "Trash" is resolved through serverFolder, which uses the full trash alias list.
        moveRemoteMessage(account, message, "Trash")
    }

    /**
     * Copies the message to the target folder, flags the original deleted, and expunges when the
     * source closes. Both folder names are display names resolved through aliases. A missing
     * password, folder or message raises IllegalStateException.
     */
    fun moveRemoteMessage(account: MailAccount, message: MailMessage, targetFolder: String) {
        val preparedAccount = repairTruncatedMailHosts(account)
        val password = credentialStore.password(preparedAccount.id)
            ?: throw IllegalStateException("Password missing in Android secure store")
        val store = connectStore(Session.getInstance(imapProperties(preparedAccount)), preparedAccount, password)
        try {
            val serverFolders = store.defaultFolder.list("*").associateBy { normalize(it.fullName) }
            val sourceFolder = serverFolder(serverFolders, message.folder)
                ?: throw IllegalStateException("Server folder not found: ${message.folder}")
            val targetServerFolder = serverFolder(serverFolders, targetFolder)
                ?: throw IllegalStateException("Server folder not found: $targetFolder")
            sourceFolder.open(Folder.READ_WRITE)
            try {
                val remoteMessage = messageByUid(sourceFolder, message.uid)
                    ?: throw IllegalStateException("Server message not found")
                // The copy comes before the delete flag. If the copy throws, the original is left
                // unflagged and the expunge on close removes nothing.
                sourceFolder.copyMessages(arrayOf(remoteMessage), targetServerFolder)
                remoteMessage.setFlag(Flags.Flag.DELETED, true)
            } finally {
                // Expunging on close completes the move by removing the flagged original from the
                // source folder.
                if (sourceFolder.isOpen) sourceFolder.close(true)
            }
        } finally {
            store.close()
        }
    }

    /**
     * Flags the message deleted and expunges it from its own folder, so it is removed rather than
     * moved to trash.
     */
    fun deleteRemoteMessage(account: MailAccount, message: MailMessage) {
        val preparedAccount = repairTruncatedMailHosts(account)
        val password = credentialStore.password(preparedAccount.id)
            ?: throw IllegalStateException("Password missing in Android secure store")
        val store = connectStore(Session.getInstance(imapProperties(preparedAccount)), preparedAccount, password)
        try {
            val serverFolders = store.defaultFolder.list("*").associateBy { normalize(it.fullName) }
            val sourceFolder = serverFolder(serverFolders, message.folder)
                ?: throw IllegalStateException("Server folder not found: ${message.folder}")
            sourceFolder.open(Folder.READ_WRITE)
            try {
                val remoteMessage = messageByUid(sourceFolder, message.uid)
                    ?: throw IllegalStateException("Server message not found")
                remoteMessage.setFlag(Flags.Flag.DELETED, true)
            } finally {
                if (sourceFolder.isOpen) sourceFolder.close(true)
            }
        } finally {
            store.close()
        }
    }

    /**
     * Sets or clears the server's seen flag on one message found by UID.
     */
    fun setRemoteReadFlag(account: MailAccount, message: MailMessage, read: Boolean) {
        val preparedAccount = repairTruncatedMailHosts(account)
        val password = credentialStore.password(preparedAccount.id)
            ?: throw IllegalStateException("Password missing in Android secure store")
        val store = connectStore(Session.getInstance(imapProperties(preparedAccount)), preparedAccount, password)
        try {
            val serverFolders = store.defaultFolder.list("*").associateBy { normalize(it.fullName) }
            val sourceFolder = serverFolder(serverFolders, message.folder)
                ?: throw IllegalStateException("Server folder not found: ${message.folder}")
            sourceFolder.open(Folder.READ_WRITE)
            try {
                val remoteMessage = messageByUid(sourceFolder, message.uid)
                    ?: throw IllegalStateException("Server message not found")
                remoteMessage.setFlag(Flags.Flag.SEEN, read)
            } finally {
                // Closes without expunge because only a flag changed.
                if (sourceFolder.isOpen) sourceFolder.close(false)
            }
        } finally {
            store.close()
        }
    }

    /**
     * Finds the named part of the message on the server and writes its bytes into the app's cache;
     * a file fetched before is handed back as it is.
     */
    fun fetchAttachment(account: MailAccount, message: MailMessage, name: String): File {
        // Files are stored under cacheDir/attachments/<message id>/<name>, with both segments
        // passed through safePath.
        val file = File(File(context.cacheDir, "attachments/${safePath(message.id)}"), safePath(name))
        // An existing cached file is returned without connecting. Its content is never checked
        // against the server again.
        if (file.exists()) return file
        val preparedAccount = repairTruncatedMailHosts(account)
        val password = credentialStore.password(preparedAccount.id)
            ?: throw IllegalStateException("Password missing in Android secure store")
        val store = connectStore(Session.getInstance(imapProperties(preparedAccount)), preparedAccount, password)
        try {
            val serverFolders = store.defaultFolder.list("*").associateBy { normalize(it.fullName) }
            val sourceFolder = serverFolder(serverFolders, message.folder)
                ?: throw IllegalStateException("Server folder not found: ${message.folder}")
            // Read-only is enough to fetch part content.
            sourceFolder.open(Folder.READ_ONLY)
            try {
                val remoteMessage = messageByUid(sourceFolder, message.uid)
                    ?: throw IllegalStateException("Server message not found")
                // The lookup needs an exact file name, as stored by cacheAttachments.
                val part = remoteMessage.findPart(name) ?: throw IllegalStateException("Attachment not found on the server: $name")
                // Creates the per-message cache directory on first download.
                file.parentFile?.mkdirs()
                // Streams the part's decoded content straight into the file rather than holding it
                // in memory.
                part.inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
            } finally {
                if (sourceFolder.isOpen) sourceFolder.close(false)
            }
        } finally {
            store.close()
        }
        return file
    }

    /**
     * Persists the repaired account, with a health note, only when the IMAP or SMTP host differs
     * from the one passed in. Callers go on with the returned copy either way.
     */
    private fun repairTruncatedMailHosts(account: MailAccount): MailAccount {
        val repaired = MailHostRepair.repair(account)
        if (repaired.imapHost != account.imapHost || repaired.smtpHost != account.smtpHost) {
            database.upsertAccount(repaired.copy(health = "Repaired mail host to ${repaired.imapHost}"))
        }
        return repaired
    }

    /**
     * The caller must already hold SYNC_RUNNING. Queued mail goes out first, then queued IMAP
     * actions run, then folders are imported, so the import already sees moves and deletions from
     * this pass. A connection failure in the action or import stage aborts the rest and is
     * recorded as failed.
     */
    private fun syncAccountUnlocked(account: MailAccount): AccountSyncResult {
        val started = System.currentTimeMillis()
        val password = credentialStore.password(account.id)
        if (password.isNullOrBlank()) {
            // A missing password is still recorded as a failed SyncRun, so it shows up in account
            // health.
            return finish(account, started, "failed", "Password missing in Android secure store", 0, 0, 0)
        }

        return try {
            val sent = sendQueued(account, password)
            val remoteActions = processQueuedRemoteActions(account, password)
            val imported = importFolders(account, password)
            // Missing folders (skipped) never count as failures. "partial" means at least one
            // folder failed and at least one opened. finish() treats "partial" as ok;
            // syncAccounts counts it in the partial total.
            val statusWord = if (imported.failed == 0) "ok" else if (imported.opened > 0) "partial" else "failed"
            // The queued-action summary appears only when there was at least one pending action.
            val deltaAction = if (remoteActions.total > 0) "; processed ${remoteActions.done}/${remoteActions.total} queued IMAP actions" else ""
            val detail = buildString {
                append("Sent $sent queued; ")
                append("opened ${imported.opened}/${imported.total} folders; ")
                append("cached ${imported.imported} messages; ")
                append("${imported.fullBackfills} full backfill; ")
                // Counts folders imported incrementally with the normalReceiveWindow, not
                // messages.
                append("${imported.incremental} newest-25; ")
                append("${imported.skipped} missing; ")
                append("${imported.failed} failed")
                append(deltaAction)
                if (imported.failures.isNotEmpty()) {
                    append("; failures: ")
                    // At most three folder failures are listed, to keep the health text short.
                    append(imported.failures.take(3).joinToString(" | "))
                }
            }
            // The imported count is passed both as headers and as bodies.
            finish(account, started, statusWord, detail, imported.imported, imported.imported, sent)
        } catch (error: Exception) {
            Log.w(TAG, "Send/receive failed for ${account.email}", error)
            // A non-blank warning from AndroidPowerPolicy is appended to the failure text.
            val policyWarning = AndroidPowerPolicy.syncWarning(context)
            val recommendation = syncRecommendation(error)
            finish(
                account,
                started,
                "failed",
                "Send/receive failed: ${syncDetail(error)}. Recommended action: $recommendation.${if (policyWarning.isNotBlank()) " Android network policy: $policyWarning." else ""}",
                0,
                0,
                0,
            )
        }
    }

    /**
     * Stores one SyncRun per account pass with folder "All", then updates the account health text.
     * The timestamp argument is the finish time unless the status is "failed", in which case it is
     * 0.
     */
    private fun finish(
        account: MailAccount,
        started: Long,
        status: String,
        detail: String,
        headers: Int,
        bodies: Int,
        sent: Int,
    ): AccountSyncResult {
        val finished = System.currentTimeMillis()
        database.recordSync(
            SyncRun(
                id = "sync-${UUID.randomUUID()}",
                accountId = account.id,
                folder = "All",
                startedAt = started,
                finishedAt = finished,
                status = status,
                detail = detail,
                headers = headers,
                bodies = bodies,
                sent = sent,
            ),
        )
        // Both "ok" and "partial" count as a working account.
        val accountOk = status != "failed"
        database.updateAccountHealth(account.id, detail, if (accountOk) finished else 0L)
        return AccountSyncResult(accountOk, status, detail, headers, sent)
    }

    /**
     * Sends each queued outbox item for this account in turn and returns how many succeeded. An
     * item is marked "sending" before it is built, "sent" after transport, and a local copy goes
     * to the Sent cache. A failure on one item does not stop the others.
     */
    private fun sendQueued(account: MailAccount, password: String): Int {
        val pending = database.queuedOutbox().filter { it.accountId == account.id }
        if (pending.isEmpty()) return 0
        val smtpSession = Session.getInstance(smtpProperties(account))
        var sent = 0
        pending.forEach { item ->
            try {
                database.updateOutboxStatus(item.id, "sending")
                val message = item.toMimeMessage(smtpSession, account)
                sendOnce(message, account, password)
                database.updateOutboxStatus(item.id, "sent")
                database.cacheMessages(account.id, "Sent", listOf(item.toSentCache(account)))
                sent++
            } catch (error: Exception) {
                Log.w(TAG, "Queued send failed for ${account.email}", error)
                // Only the attachment size limit is a definite "failed". Any other error,
                // including address parsing, becomes "needs-review", because the server may have
                // accepted the message before the error.
                val status = when (error) {
                    is AttachmentLimitException -> "failed"
                    else -> "needs-review"
                }
                val statusDetail = if (status == "needs-review") {
                    "SMTP completion was not confirmed. Review before retrying to avoid duplicate delivery: ${syncDetail(error)}"
                } else {
                    syncDetail(error)
                }
                database.updateOutboxStatus(
                    item.id,
                    status,
                    statusDetail,
                )
            }
        }
        return sent
    }

    /**
     * Uses one IMAP connection for all pending actions of the account. Each action is marked done
     * or failed on its own. If the connection itself fails, the exception reaches
     * syncAccountUnlocked and no action's status changes.
     */
    private fun processQueuedRemoteActions(account: MailAccount, password: String): RemoteActionProcessResult {
        val actions = database.pendingRemoteActions(account.id)
        if (actions.isEmpty()) return RemoteActionProcessResult(total = 0, done = 0)
        val store = connectStore(Session.getInstance(imapProperties(account)), account, password)
        var done = 0
        try {
            val serverFolders = store.defaultFolder.list("*").associateBy { normalize(it.fullName) }
            actions.forEach { action ->
                try {
                    processRemoteAction(serverFolders, action)
                    database.updateRemoteActionStatus(action.id, "done")
                    done++
                } catch (error: Exception) {
                    Log.w(TAG, "Queued IMAP action failed for ${account.email}", error)
                    database.updateRemoteActionStatus(action.id, "failed", syncDetail(error))
                }
            }
        } finally {
            store.close()
        }
        return RemoteActionProcessResult(total = actions.size, done = done)
    }

    /**
     * Applies one queued action. For "read" and "flagged", a payload of "true" (any case) sets the
     * flag and anything else clears it. "move" reads its target folder's display name from the
     * payload. Unknown action names throw, so they end up marked failed.
     */
    private fun processRemoteAction(serverFolders: Map<String, Folder>, action: RemoteAction) {
        val sourceFolder = serverFolder(serverFolders, action.folder)
            ?: throw IllegalStateException("Server folder not found: ${action.folder}")
        // Decided before opening, so the finally block expunges only for actions that set the
        // deleted flag.
        val expunge = action.action == "move" || action.action == "delete"
        sourceFolder.open(Folder.READ_WRITE)
        try {
            val message = messageByUid(sourceFolder, action.uid)
                ?: throw IllegalStateException("Server message not found")
            when (action.action) {
                "read" -> message.setFlag(Flags.Flag.SEEN, action.payload.equals("true", ignoreCase = true))
                "flagged" -> message.setFlag(Flags.Flag.FLAGGED, action.payload.equals("true", ignoreCase = true))
                "delete" -> message.setFlag(Flags.Flag.DELETED, true)
                "move" -> {
                    val targetFolder = serverFolder(serverFolders, action.payload)
                        ?: throw IllegalStateException("Server folder not found: ${action.payload}")
                    sourceFolder.copyMessages(arrayOf(message), targetFolder)
                    message.setFlag(Flags.Flag.DELETED, true)
                }
                else -> throw IllegalStateException("Unsupported queued IMAP action: ${action.action}")
            }
        } finally {
            // Closing with expunge finishes a move or delete. Flag-only actions close without one.
            if (sourceFolder.isOpen) sourceFolder.close(expunge)
        }
    }

    /**
     * Up to three send attempts, each on a newly connected transport, pausing 750 ms and then 1500
     * ms. The 2,000 ms cap is never reached with these values. A connection that still fails after
     * connectSmtp's own three tries ends the call at once, because connectSmtp sits outside the
     * try.
     */
    private fun sendOnce(message: MimeMessage, account: MailAccount, password: String) {
        var lastError: Exception? = null
        repeat(3) { attempt ->
            val transport = connectSmtp(message.session, account, password)
            try {
                // A message with no recipients is handed an empty array, and the transport decides
                // the outcome.
                transport.sendMessage(message, message.allRecipients ?: emptyArray())
                // A non-local return out of the inline repeat, leaving sendOnce on the first
                // successful send.
                return
            } catch (error: Exception) {
                lastError = error
                if (attempt < 2) Thread.sleep(((attempt + 1) * 750L).coerceAtMost(2_000L))
            } finally {
                // Close errors are ignored so they cannot mask a send error or a success.
                runCatching { transport.close() }
            }
        }
        throw lastError ?: IllegalStateException("SMTP send failed")
    }

    /**
     * Makes a fresh transport for each of up to three attempts and closes it after a failed one.
     * The returned transport is connected, and the caller must close it.
     */
    private fun connectSmtp(session: Session, account: MailAccount, password: String): Transport {
        var lastError: Exception? = null
        repeat(3) { attempt ->
            val transport = session.getTransport("smtp")
            try {
                transport.connect(account.smtpHost, account.smtpPort, account.username, password)
                return transport
            } catch (error: Exception) {
                lastError = error
                runCatching { transport.close() }
                if (attempt < 2) Thread.sleep(((attempt + 1) * 750L).coerceAtMost(2_000L))
            }
        }
        throw lastError ?: IllegalStateException("SMTP connection failed")
    }

    /**
     * Imports the six standard folders over a single IMAP connection. Total is always the six
     * targets. Missing folders count as skipped, and an error in one folder is recorded and the
     * loop moves on. A folder with no stored full-sync time above zero gets a full backfill; the
     * rest get the newest-25 window.
     */
    private fun importFolders(account: MailAccount, password: String): FolderImportResult {
        val store = connectStore(Session.getInstance(imapProperties(account)), account, password)
        return try {
            val serverFolders = store.defaultFolder.list("*").associateBy { normalize(it.fullName) }
            var result = FolderImportResult(total = folderTargets().size)
            resolvedFolderTargets(serverFolders).forEach { resolved ->
                val serverFolder = resolved.folder
                if (serverFolder == null) {
                    result = result.copy(skipped = result.skipped + 1)
                    return@forEach
                }
                try {
                    val needsFullSync = database.folderFullSyncAt(account.id, resolved.target.displayName) <= 0L
                    val cachedCount = importFolderWithRetry(account, serverFolder, resolved.target.displayName, needsFullSync)
                    result = result.copy(
                        opened = result.opened + 1,
                        imported = result.imported + cachedCount,
                        fullBackfills = result.fullBackfills + if (needsFullSync) 1 else 0,
                        incremental = result.incremental + if (!needsFullSync) 1 else 0,
                    )
                } catch (error: Exception) {
                    Log.w(TAG, "Folder import failed for ${account.email} ${resolved.target.displayName}", error)
                    result = result.copy(
                        failed = result.failed + 1,
                        failures = result.failures + "${resolved.target.displayName}: ${syncDetail(error)}",
                    )
                }
            }
            result
        } finally {
            store.close()
        }
    }

    /**
     * Retries once, two attempts in all, and only for FolderClosedException, closing the folder
     * between tries. Any other error goes straight to importFolders.
     */
    private fun importFolderWithRetry(account: MailAccount, serverFolder: Folder, displayName: String, fullBackfill: Boolean): Int {
        var lastError: Exception? = null
        repeat(2) {
            try {
                return importFolder(account, serverFolder, displayName, fullBackfill)
            } catch (error: FolderClosedException) {
                lastError = error
                runCatching { if (serverFolder.isOpen) serverFolder.close(false) }
            }
        }
        throw lastError ?: FolderClosedException(serverFolder)
    }

    /**
     * Turns an app display name into a server folder. Known names, compared case-insensitively,
     * use their alias lists. Any other name is its own only alias, so "Work/Projects" is looked up
     * as "work.projects".
     */
    private fun serverFolder(serverFolders: Map<String, Folder>, displayName: String): Folder? =
        serverFolderFromAliases(
            serverFolders,
            when (displayName.lowercase()) {
                "inbox" -> listOf("inbox")
                "sent" -> listOf("sent", "sent messages", "sent items", "inbox.sent")
                "drafts" -> listOf("drafts", "inbox.drafts")
                "archive" -> listOf("archive", "archives", "inbox.archive")
                "junk" -> listOf("junk", "spam", "junk email", "inbox.junk")
                "trash" -> trashAliases()
                else -> listOf(displayName)
            },
        )

    /**
     * Opens an implicit-TLS "imaps" store with up to three attempts and pauses of 750 ms and 1500
     * ms. The pauses block the calling thread. The last connection error is rethrown when all
     * attempts fail.
     */
    private fun connectStore(session: Session, account: MailAccount, password: String): Store {
        var lastError: Exception? = null
        repeat(3) { attempt ->
            val store = session.getStore("imaps")
            try {
                store.connect(account.imapHost, account.imapPort, account.username, password)
                return store
            } catch (error: Exception) {
                lastError = error
                runCatching { store.close() }
                if (attempt < 2) Thread.sleep(((attempt + 1) * 750L).coerceAtMost(2_000L))
            }
        }
        throw lastError ?: IllegalStateException("IMAP connection failed")
    }

    /**
     * Configures IMAP over implicit TLS with a socket factory that does not fall back to a plain
     * socket.
     */
    private fun imapProperties(account: MailAccount): Properties = Properties().apply {
        put("mail.store.protocol", "imaps")
        put("mail.imaps.host", account.imapHost)
        put("mail.imaps.port", account.imapPort.toString())
        put("mail.imaps.ssl.enable", "true")
        // Reading a message to cache it must not mark it seen on servers that do so even for a
        // read-only (EXAMINE) folder.
        put("mail.imaps.peek", "true")
        // Limits the TLS handshake to versions 1.3 and 1.2.
        put("mail.imaps.ssl.protocols", "TLSv1.3 TLSv1.2")
        put("mail.imaps.socketFactory.class", "javax.net.ssl.SSLSocketFactory")
        put("mail.imaps.socketFactory.port", account.imapPort.toString())
        put("mail.imaps.socketFactory.fallback", "false")
        // Connect timeout is 20 s; read and write timeouts are 30 s each, in milliseconds as
        // JavaMail expects.
        put("mail.imaps.connectiontimeout", CONNECT_TIMEOUT_MS.toString())
        put("mail.imaps.timeout", READ_TIMEOUT_MS.toString())
        put("mail.imaps.writetimeout", READ_TIMEOUT_MS.toString())
    }

    /**
     * Port 465 gets implicit TLS through an SSL socket factory. Every other port gets STARTTLS
     * enabled on a plain connection.
     */
    private fun smtpProperties(account: MailAccount): Properties = Properties().apply {
        put("mail.smtp.host", account.smtpHost)
        put("mail.smtp.port", account.smtpPort.toString())
        put("mail.smtp.auth", "true")
        put("mail.smtp.connectiontimeout", CONNECT_TIMEOUT_MS.toString())
        put("mail.smtp.timeout", READ_TIMEOUT_MS.toString())
        put("mail.smtp.writetimeout", READ_TIMEOUT_MS.toString())
        put("mail.smtp.ssl.protocols", "TLSv1.3 TLSv1.2")
        if (account.smtpPort == 465) {
            put("mail.smtp.ssl.enable", "true")
            put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory")
            put("mail.smtp.socketFactory.port", account.smtpPort.toString())
            put("mail.smtp.socketFactory.fallback", "false")
        } else {
            put("mail.smtp.starttls.enable", "true")
        }
    }

    /**
     * Produces the same normalized-name map that the other IMAP operations build inline.
     */
    private fun discoveredFolders(store: Store): Map<String, Folder> = store.defaultFolder.list("*").associateBy { normalize(it.fullName) }

    /**
     * The six folders every sync imports, in this order, which also sets the order of the test
     * report. Keys are matched only exactly, in the order listed.
     */
    private fun folderTargets(): List<FolderTarget> = listOf(
        FolderTarget("Inbox", listOf("inbox")),
        FolderTarget("Sent", listOf("sent", "sent messages", "sent items", "inbox.sent")),
        FolderTarget("Drafts", listOf("drafts", "inbox.drafts")),
        FolderTarget("Archive", listOf("archive", "archives", "inbox.archive")),
        FolderTarget("Junk", listOf("junk", "spam", "junk email", "inbox.junk")),
        FolderTarget("Trash", trashAliases()),
    )

    /**
     * Matches only whole normalized names, unlike serverFolderFromAliases. A server folder
     * "INBOX/Spam" becomes "inbox.spam", which matches no Junk key here, although
     * serverFolder("Junk") would find it by suffix.
     */
    private fun resolvedFolderTargets(serverFolders: Map<String, Folder>): List<ResolvedFolderTarget> = folderTargets().map { target ->
        ResolvedFolderTarget(
            target = target,
            folder = target.keys.firstNotNullOfOrNull { serverFolders[normalize(it)] },
        )
    }

    private fun sampleFolderFetch(account: MailAccount, folder: Folder, displayName: String): Int {
        return importFolderProbeWithRetry(account, folder, displayName)
    }

    /**
     * Same retry rule as importFolderWithRetry, but for the one-message probe.
     */
    private fun importFolderProbeWithRetry(account: MailAccount, folder: Folder, displayName: String): Int {
        var lastError: Exception? = null
        repeat(2) {
            try {
                return probeFolder(account, folder, displayName)
            } catch (error: FolderClosedException) {
                lastError = error
                runCatching { if (folder.isOpen) folder.close(false) }
            }
        }
        throw lastError ?: FolderClosedException(folder)
    }

    /**
     * First looks for an exact match, trying aliases in priority order. Otherwise it walks the
     * server folders in listing order and returns the first one whose name equals an alias or ends
     * with "." plus an alias. For example, "INBOX.Deleted Items" normalizes to "inbox.deleted
     * items" and matches the "deleted items" alias in the second pass.
     */
    private fun serverFolderFromAliases(
        serverFolders: Map<String, Folder>,
        aliases: List<String>,
    ): Folder? {
        aliases.forEach { alias ->
            serverFolders[normalize(alias)]?.let { return it }
        }
        val normalizedAliases = aliases.map { normalize(it) }
        return serverFolders.entries.firstOrNull { (normalized, _) ->
            normalizedAliases.any { alias ->
                normalized == alias || normalized.endsWith(".$alias") || normalized.endsWith("/$alias")
            }
        }?.value
    }

    private fun trashAliases(): List<String> = listOf("trash", "deleted", "deleted items", "inbox.trash", "[gmail].trash", "[gmail]/trash", "bin")

    /**
     * Opens read-only, fetches either every message or the newest window, converts them, and hands
     * them to the database. It returns how many were cached. For an empty folder the last
     * cacheMessages argument is true even on an incremental pass. A non-empty folder passes
     * fullBackfill for both flags.
     */
    private fun importFolder(account: MailAccount, folder: Folder, displayName: String, fullBackfill: Boolean): Int {
        folder.open(Folder.READ_ONLY)
        try {
            val count = folder.messageCount
            if (count <= 0) {
                database.cacheMessages(account.id, displayName, emptyList(), fullBackfill, true)
                return 0
            }
            // Message numbers run from 1. An incremental pass over 100 messages starts at 76; over
            // 10 messages, max(1, -14) gives 1 and all ten are fetched.
            val start = if (fullBackfill) 1 else max(1, count - normalReceiveWindow + 1)
            val messages = folder.getMessages(start, count)
            // Prefetches envelope, flags and content info for the whole range in one batch. Bodies
            // and attachment names are still read per message during conversion.
            val profile = FetchProfile().apply {
                add(FetchProfile.Item.ENVELOPE)
                add(FetchProfile.Item.FLAGS)
                add(FetchProfile.Item.CONTENT_INFO)
            }
            folder.fetch(messages, profile)
            val uidFolder = folder as? UIDFolder
            val cached = messages.mapNotNull { it.toCachedMessage(account.id, displayName, uidFolder) }
            database.cacheMessages(account.id, displayName, cached, fullBackfill, fullBackfill)
            return cached.size
        } finally {
            // Closed without expunge; the folder was opened read-only.
            if (folder.isOpen) folder.close(false)
        }
    }

    /**
     * Fetches and converts only the newest message to check that reading works. It writes nothing
     * to the database and returns 0 for an empty folder.
     */
    private fun probeFolder(account: MailAccount, folder: Folder, displayName: String): Int {
        folder.open(Folder.READ_ONLY)
        try {
            val count = folder.messageCount
            if (count <= 0) return 0
            val profile = FetchProfile().apply {
                add(FetchProfile.Item.ENVELOPE)
                add(FetchProfile.Item.FLAGS)
                add(FetchProfile.Item.CONTENT_INFO)
            }
            val newest = folder.getMessage(count)
            folder.fetch(arrayOf(newest), profile)
            val uidFolder = folder as? UIDFolder
            return if (newest.toCachedMessage(account.id, displayName, uidFolder) != null) 1 else 0
        } finally {
            if (folder.isOpen) folder.close(false)
        }
    }

    /**
     * Builds the outgoing message. From uses the account address and name. The to, cc and bcc
     * fields are parsed non-strictly. Attachments are newline-separated entries, each either a
     * plain file path or a URI read through the content resolver.
     */
    private fun OutboxItem.toMimeMessage(session: Session, account: MailAccount): MimeMessage {
        val message = MimeMessage(session)
        message.setFrom(InternetAddress(account.email, account.name))
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to, false))
        if (cc.isNotBlank()) message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc, false))
        if (bcc.isNotBlank()) message.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc, false))
        message.subject = subject.ifBlank { "(no subject)" }
        message.sentDate = Date()
        // Blank lines in the attachment list are ignored, so an all-blank list sends a single-part
        // message.
        val attachmentUris = attachments.lineSequence().filter { it.isNotBlank() }.toList()
        if (attachmentUris.isEmpty()) {
            if (bodyFormat.equals("html", ignoreCase = true)) {
                message.setContent(htmlBodyWithDefaultFont(body), "text/html; charset=utf-8")
            } else {
                message.setText(body)
            }
        } else {
            var totalAttachmentBytes = 0L
            val multipart = MimeMultipart().apply {
                addBodyPart(MimeBodyPart().apply {
                    if (bodyFormat.equals("html", ignoreCase = true)) {
                        setContent(htmlBodyWithDefaultFont(body), "text/html; charset=utf-8")
                    } else {
                        setText(body)
                    }
                })
                attachmentUris.forEach { value ->
                    val uri = Uri.parse(value)
                    // A value with no URI scheme is treated as a local file path.
                    val file = if (uri.scheme.isNullOrBlank()) File(value) else null
                    // A path that does not exist falls through to the content resolver. If that
                    // yields no stream, a zero-byte attachment is added.
                    val bytes = if (file != null && file.exists()) file.readBytes() else context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: ByteArray(0)
                    totalAttachmentBytes += bytes.size
                    // The limit of 15,728,640 bytes (15 × 1024 × 1024) applies to the running
                    // total, checked after each file is read whole into memory. Two 8 MiB files
                    // reach 16,777,216 on the second and throw.
                    if (totalAttachmentBytes > MAX_ATTACHMENT_BYTES) {
                        throw AttachmentLimitException("Attachments exceed the 15 MB send limit.")
                    }
                    // Local files are always sent as application/octet-stream. URIs use the
                    // resolver's type when it has one.
                    val mimeType = file?.takeIf(File::exists)?.let { "application/octet-stream" }
                        ?: context.contentResolver.getType(uri)
                        ?: "application/octet-stream"
                    // The name comes from the file, else the URI's last path segment after any
                    // "/", else "attachment".
                    val fileName = file?.name ?: uri.lastPathSegment?.substringAfterLast("/")?.takeIf { it.isNotBlank() } ?: "attachment"
                    addBodyPart(MimeBodyPart().apply {
                        dataHandler = DataHandler(ByteArrayDataSource(bytes, mimeType))
                        setFileName(fileName)
                    })
                }
            }
            message.setContent(multipart)
        }
        // Brings the MIME headers in line with the content set above before sending.
        message.saveChanges()
        return message
    }

    /**
     * Trims the body and wraps it in a div with a default font. A blank body becomes an empty
     * string with no wrapper.
     */
    private fun htmlBodyWithDefaultFont(value: String): String {
        val trimmed = value.trim()
        if (trimmed.isBlank()) return ""
        return "<div style=\"font-family: Arial, sans-serif; font-size: 12pt; line-height: 1.45;\">$trimmed</div>"
    }

    /**
     * Builds the local Sent copy of a delivered outbox item. Its id has the form
     * <account>:Sent:local-<outbox id> and its uid is 0. Only the to field is kept as recipients,
     * and bodyHtml is empty even for an HTML body.
     */
    private fun OutboxItem.toSentCache(account: MailAccount): MailMessage {
        val now = System.currentTimeMillis()
        return MailMessage(
            id = "${account.id}:Sent:local-$id",
            accountId = account.id,
            folder = "Sent",
            uid = 0L,
            sender = account.name.ifBlank { account.email },
            senderEmail = account.email,
            recipients = to,
            subject = subject.ifBlank { "(no subject)" },
            preview = body.lineSequence().firstOrNull { it.isNotBlank() }?.take(180).orEmpty(),
            receivedAt = now,
            read = true,
            flagged = false,
            hasAttachments = attachments.isNotBlank(),
            attachmentNames = attachments.lineSequence().map { Uri.parse(it).lastPathSegment?.substringAfterLast("/") ?: it }.joinToString("\n"),
            bodyText = body,
            bodyHtml = "",
            cachedAt = now,
        )
    }

    companion object {
        /**
         * Log tag shared by every message written here.
         */
        private const val TAG = "ClearpostMailSync"
        private const val CONNECT_TIMEOUT_MS = 20_000
        private const val READ_TIMEOUT_MS = 30_000
        /**
         * 15 × 1024 × 1024 bytes, the cumulative attachment size allowed per outgoing message.
         */
        private const val MAX_ATTACHMENT_BYTES = 15_728_640L
        /**
         * One flag for the whole process, so two engine instances cannot run send/receive at the
         * same time.
         */
        private val SYNC_RUNNING = AtomicBoolean(false)
    }
}

/**
 * Lowercases, turns "/" into ".", then trims. "INBOX/Sent " becomes "inbox.sent", so slash- and
 * dot-separated servers share one key form.
 */
fun normalize(value: String) = value.lowercase().replace("/", ".").trim()

/**
 * With UID support the stored uid is looked up as a UID. Otherwise it is read as a message
 * sequence number, matching what toCachedMessage stores in that case, and any lookup error yields
 * null.
 */
fun messageByUid(folder: Folder, uid: Long): Message? = if (folder is UIDFolder) folder.getMessageByUID(uid) else runCatching { folder.getMessage(uid.toInt()) }.getOrNull()

/**
 * Converts a server message into the cached row. The id has the form <account>:<folder>:<uid>.
 * Plain text is preferred over HTML turned into text. The preview is the first non-blank line, up
 * to 180 characters. Messages in "Sent" are always marked read.
 */
fun Message.toCachedMessage(accountId: String, folder: String, uidFolder: UIDFolder?): MailMessage {
    // Without UID support the sequence number is stored, which can change after an expunge.
    val uid = uidFolder?.getUID(this) ?: messageNumber.toLong()
    val sender = from?.firstOrNull()
    val senderAddress = sender.email()
    // Falls back from the display name to the address, then to "Unknown sender".
    val senderName = sender.displayName().ifBlank { senderAddress.ifBlank { "Unknown sender" } }
    val subject = subject ?: "(no subject)"
    val body = extractBody()
    val attachmentNames = cacheAttachments()
    // Uses the received date, else the sent date, else the current time when the row is built.
    val received = receivedDate ?: sentDate
    val messageText = cleanMessageText(body.text.takeIf { it.isNotBlank() } ?: body.html.htmlToText())
    return MailMessage("$accountId:$folder:$uid", accountId, folder, uid, senderName, senderAddress, allRecipients?.joinToString(", ") { it.email().ifBlank { it.toString() } }.orEmpty(), subject, messageText.lineSequence().firstOrNull { it.isNotBlank() }?.take(180).orEmpty(), received?.time ?: System.currentTimeMillis(), read = flags?.contains(Flags.Flag.SEEN) == true || folder == "Sent", flagged = flags?.contains(Flags.Flag.FLAGGED) == true, hasAttachments = attachmentNames.isNotBlank(), attachmentNames = attachmentNames, bodyText = messageText, bodyHtml = body.html, cachedAt = System.currentTimeMillis())
}

/**
 * Depth-first walk of the MIME tree. A plain-text part yields cleaned text, an HTML part yields
 * raw HTML, and a multipart keeps the first non-blank text and the first non-blank HTML found
 * among its children. For multipart/alternative with text then HTML, both are kept. Other types
 * contribute nothing.
 */
private fun Part.extractBody(): BodyParts = when {
    isMimeType("text/plain") -> BodyParts(cleanMessageText(safeStringContent()))
    isMimeType("text/html") -> BodyParts(html = safeStringContent())
    isMimeType("multipart/*") -> {
        // A multipart whose content is not a Multipart object gives an empty body rather than an
        // error.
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

/**
 * Collects every part at any depth that has a non-blank file name. Each one becomes a line of
 * three tab-separated fields: the name, an empty field, and the bare MIME type, for example
 * "report.pdf", "", "application/pdf". Identical lines are kept once.
 */
private fun Part.cacheAttachments(): String {
    val values = mutableListOf<String>()
    fun visit(part: Part) {
        // Reading the file name can throw, so such a part is treated as unnamed.
        val name = runCatching { part.fileName }.getOrNull()
        // Parameters after ";" are dropped from the content type, and a blank type becomes
        // application/octet-stream.
        if (!name.isNullOrBlank()) values += listOf(name, "", part.contentType.substringBefore(";").ifBlank { "application/octet-stream" }).joinToString("\t")
        if (part.isMimeType("multipart/*")) (part.content as? Multipart)?.let { multipart -> repeat(multipart.count) { visit(multipart.getBodyPart(it)) } }
    }
    visit(this)
    return values.distinct().joinToString("\n")
}

/**
 * The first part, depth-first, whose file name is the given one.
 */
private fun Part.findPart(name: String): Part? {
    // A part whose name cannot be read counts as no match instead of failing the search.
    if (runCatching { fileName }.getOrNull() == name) return this
    if (!isMimeType("multipart/*")) return null
    val multipart = content as? Multipart ?: return null
    return (0 until multipart.count).firstNotNullOfOrNull { multipart.getBodyPart(it).findPart(name) }
}

/**
 * Every character outside letters, digits, ".", "_" and "-" becomes "_", and the result is cut to
 * 120 characters. "Invoice #3.pdf" becomes "Invoice__3.pdf".
 */
private fun safePath(value: String) = value.replace(Regex("[^A-Za-z0-9._-]"), "_").take(120)

/**
 * Any failure while decoding content yields an empty string, so one bad part does not abort the
 * message conversion.
 */
private fun Part.safeStringContent(): String = try {
    content?.toString()?.trim().orEmpty()
} catch (_: Exception) {
    ""
}

/**
 * Removes style, script, head, title, meta and xml elements with their contents, and removes
 * comments. Line breaks and closing block tags become newlines, and other tags become spaces. It
 * then decodes six common entities in the order listed.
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
    return lines.joinToString("\n")
        .replace(Regex("[ \\t]{2,}"), " ")
        .replace(Regex("\\n{3,}"), "\n\n")
        .trim()
}

/**
 * Bare address of an InternetAddress, "" for null, and the full string form for other address
 * types.
 */
private fun Address?.email() = when (this) {
    is InternetAddress -> address.orEmpty()
    null -> ""
    else -> toString()
}

/**
 * Personal name of an InternetAddress, "" for null or when no name is set, and the full string
 * form for other address types.
 */
private fun Address?.displayName() = when (this) {
    is InternetAddress -> personal.orEmpty()
    null -> ""
    else -> toString()
}

/**
 * Walks the cause chain, using each message or else the class name, drops repeats, keeps the first
 * three and joins them with " / ". A MessagingException "Connect failed" caused by a
 * ConnectException "Connection refused" gives "Connect failed / Connection refused".
 */
fun syncDetail(error: Throwable): String = generateSequence(error) { it.cause }
    .map { it.message?.takeIf(String::isNotBlank) ?: it.javaClass.simpleName }
    .distinct()
    .take(3)
    .joinToString(" / ")
    .ifBlank { error.javaClass.simpleName }

/**
 * Picks one piece of advice from the whole cause chain, checked in a fixed order: authentication,
 * unknown host, timeout, refused connection, missing password, then a default. The first match
 * wins, so a chain mentioning both "timed out" and "connection refused" gets the timeout advice.
 */
fun syncRecommendation(error: Throwable?): String {
    if (error == null) return "Open Settings and test the account again."
    val chain = generateSequence(error) { it.cause }.toList()
    // Class names are included, so the lowercased text of an UnknownHostException contains
    // "unknownhost" even when it has no message.
    val text = chain.joinToString(" ") { error ->
        listOfNotNull(error.message, error.javaClass.simpleName).joinToString(" ")
    }.lowercase()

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

        // Matches the "Password missing in Android secure store" message thrown by the remote
        // operations above.
        text.contains("password missing") ->
            "Edit the account and save the password into Android secure store."

        else ->
            "Open Settings > Test for step-by-step DNS, port, login, and SMTP diagnostics."
    }
}

/*
 * Stores the app's local data in one SQLite file: accounts, folders, cached messages, an outbox,
 * queued per-message actions, sync history, calendar events, contacts and rules. The schema is
 * applied again on every open rather than through version migrations, so new columns reach old
 * files by ALTER statements whose failures are ignored. Reads map cursor rows to data classes
 * through the Cursor helpers at the bottom, and most writes are insert-or-replace keyed on id.
 * Message writes (caching, updates, deletes) also refresh the folder rows' message and unread
 * counts and record deletions in deleted_messages, which caching then consults to skip those ids.
 * snapshot bundles the list queries into one DashboardState.
 */
package com.ralterio.mail.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.util.UUID

/**
 * Schema version 1 over the file clearpost_android.db; readableDatabase and writableDatabase are
 * opened by the helper on first use.
 */
class ClearpostDatabase(context: Context) : SQLiteOpenHelper(context, "clearpost_android.db", null, 1) {
    companion object {
        /**
         * Produces ids of the form prefix, dash, random UUID, for example "remote-action-"
         * followed by a UUID as used by enqueueRemoteAction.
         */
        fun newId(prefix: String) = "$prefix-${UUID.randomUUID()}"
    }

    override fun onCreate(db: SQLiteDatabase) = createSchema(db)

    /**
     * SQLiteOpenHelper calls onOpen after onCreate, so a new file runs createSchema twice and
     * every later open runs it again; that repeated run is what adds the ALTER columns to existing
     * files without a version change.
     */
    override fun onOpen(db: SQLiteDatabase) {
        super.onOpen(db)
        createSchema(db)
    }

    // Tables are created idempotently; the ALTER statements add columns to older
    // databases and are expected to fail once the column already exists.
    private fun createSchema(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS accounts (
              id TEXT PRIMARY KEY,
              name TEXT NOT NULL,
              email TEXT NOT NULL,
              username TEXT NOT NULL,
              imap_host TEXT NOT NULL,
              imap_port INTEGER NOT NULL,
              smtp_host TEXT NOT NULL,
              smtp_port INTEGER NOT NULL,
              newest_limit INTEGER NOT NULL,
              created_at INTEGER NOT NULL,
              updated_at INTEGER NOT NULL,
              last_sync_at INTEGER NOT NULL,
              health TEXT NOT NULL
            )""",
        )
        // Folder rows are matched to messages through display_name: cacheMessages,
        // folderFullSyncAt and recalculateFolders compare the message folder text with
        // display_name, not with id or name.
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS folders (
              id TEXT PRIMARY KEY,
              account_id TEXT NOT NULL,
              name TEXT NOT NULL,
              display_name TEXT NOT NULL,
              message_count INTEGER NOT NULL DEFAULT 0,
              unread_count INTEGER NOT NULL DEFAULT 0,
              last_sync_at INTEGER NOT NULL DEFAULT 0,
              full_sync_at INTEGER NOT NULL DEFAULT 0
            )""",
        )
        runCatching { db.execSQL("ALTER TABLE folders ADD COLUMN full_sync_at INTEGER NOT NULL DEFAULT 0") }

        // id is the primary key across every account and folder, so an insert-or-replace with a
        // known id overwrites that row wherever it sat; read, flagged and has_attachments store
        // booleans as 1 or 0.
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS messages (
              id TEXT PRIMARY KEY,
              account_id TEXT NOT NULL,
              folder TEXT NOT NULL,
              uid INTEGER NOT NULL,
              sender TEXT NOT NULL,
              sender_email TEXT NOT NULL,
              recipients TEXT NOT NULL,
              subject TEXT NOT NULL,
              preview TEXT NOT NULL,
              received_at INTEGER NOT NULL,
              read INTEGER NOT NULL,
              flagged INTEGER NOT NULL,
              has_attachments INTEGER NOT NULL,
              attachment_names TEXT NOT NULL DEFAULT '',
              body_text TEXT NOT NULL,
              body_html TEXT NOT NULL,
              cached_at INTEGER NOT NULL
            )""",
        )
        // Matches the common query shape in messages(): equality on account_id and folder, then
        // newest received_at first.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_messages_folder_received ON messages(account_id, folder, received_at DESC)")
        runCatching { db.execSQL("ALTER TABLE messages ADD COLUMN attachment_names TEXT NOT NULL DEFAULT ''") }
        // queuedOutbox reads status 'queued' and 'scheduled'; a scheduled_at of 0 means no send
        // time, and such a row is never picked as due.
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS outbox (
              id TEXT PRIMARY KEY,
              account_id TEXT NOT NULL,
              to_list TEXT NOT NULL,
              cc TEXT NOT NULL,
              bcc TEXT NOT NULL,
              subject TEXT NOT NULL,
              body TEXT NOT NULL,
              body_format TEXT NOT NULL,
              attachments TEXT NOT NULL DEFAULT '',
              scheduled_at INTEGER NOT NULL DEFAULT 0,
              status TEXT NOT NULL,
              error TEXT NOT NULL,
              created_at INTEGER NOT NULL,
              updated_at INTEGER NOT NULL
            )""",
        )
        runCatching { db.execSQL("ALTER TABLE outbox ADD COLUMN attachments TEXT NOT NULL DEFAULT ''") }
        runCatching { db.execSQL("ALTER TABLE outbox ADD COLUMN scheduled_at INTEGER NOT NULL DEFAULT 0") }
        // The column defaults equal the CalendarEvent constructor defaults (10 minutes, 'none',
        // 'confirmed', empty external ids), so rows that predate the ALTERs read back like events
        // built without those arguments.
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS calendar_events (
              id TEXT PRIMARY KEY,
              title TEXT NOT NULL,
              starts_at INTEGER NOT NULL,
              ends_at INTEGER NOT NULL,
              type TEXT NOT NULL,
              location TEXT NOT NULL,
              attendees TEXT NOT NULL,
              notes TEXT NOT NULL,
              source_message_id TEXT NOT NULL,
              reminder_minutes INTEGER NOT NULL DEFAULT 10,
              recurrence TEXT NOT NULL DEFAULT 'none',
              status TEXT NOT NULL DEFAULT 'confirmed',
              external_calendar_id TEXT NOT NULL DEFAULT '',
              external_event_id TEXT NOT NULL DEFAULT ''
            )""",
        )
        runCatching { db.execSQL("ALTER TABLE calendar_events ADD COLUMN reminder_minutes INTEGER NOT NULL DEFAULT 10") }
        runCatching { db.execSQL("ALTER TABLE calendar_events ADD COLUMN recurrence TEXT NOT NULL DEFAULT 'none'") }
        runCatching { db.execSQL("ALTER TABLE calendar_events ADD COLUMN status TEXT NOT NULL DEFAULT 'confirmed'") }
        runCatching { db.execSQL("ALTER TABLE calendar_events ADD COLUMN external_calendar_id TEXT NOT NULL DEFAULT ''") }
        runCatching { db.execSQL("ALTER TABLE calendar_events ADD COLUMN external_event_id TEXT NOT NULL DEFAULT ''") }
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS contacts (
              id TEXT PRIMARY KEY,
              name TEXT NOT NULL,
              email TEXT NOT NULL UNIQUE,
              phone TEXT NOT NULL,
              company TEXT NOT NULL,
              group_name TEXT NOT NULL DEFAULT '',
              notes TEXT NOT NULL,
              updated_at INTEGER NOT NULL
            )""",
        )
        runCatching { db.execSQL("ALTER TABLE contacts ADD COLUMN group_name TEXT NOT NULL DEFAULT ''") }
        // One row per sync run as passed to recordSync; headers, bodies and sent hold the caller's
        // counts.
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS sync_runs (
              id TEXT PRIMARY KEY,
              account_id TEXT NOT NULL,
              folder TEXT NOT NULL,
              started_at INTEGER NOT NULL,
              finished_at INTEGER NOT NULL,
              status TEXT NOT NULL,
              detail TEXT NOT NULL,
              headers INTEGER NOT NULL,
              bodies INTEGER NOT NULL,
              sent INTEGER NOT NULL
            )""",
        )
        // Keyed by message id and written by markDeleted; cacheMessages checks it to skip ids, and
        // only deleteAccount removes its rows.
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS deleted_messages (
              id TEXT PRIMARY KEY,
              account_id TEXT NOT NULL,
              folder TEXT NOT NULL,
              uid INTEGER NOT NULL,
              deleted_at INTEGER NOT NULL
            )""",
        )
        // A queue of per-message actions: status starts as 'pending', attempts grows only when a
        // 'failed' status is written, and last_error keeps the text passed with the status.
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS remote_actions (
              id TEXT PRIMARY KEY,
              account_id TEXT NOT NULL,
              message_id TEXT NOT NULL,
              folder TEXT NOT NULL,
              uid INTEGER NOT NULL,
              action TEXT NOT NULL,
              payload TEXT NOT NULL,
              status TEXT NOT NULL,
              attempts INTEGER NOT NULL DEFAULT 0,
              last_error TEXT NOT NULL DEFAULT '',
              created_at INTEGER NOT NULL,
              updated_at INTEGER NOT NULL
            )""",
        )
        // Condition and action are stored as free text; enabled holds 1 or 0.
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS rules (
              id TEXT PRIMARY KEY,
              name TEXT NOT NULL,
              condition_text TEXT NOT NULL,
              action_text TEXT NOT NULL,
              enabled INTEGER NOT NULL,
              updated_at INTEGER NOT NULL
            )""",
        )
    }

    @Suppress("UNUSED_PARAMETER")
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        error("No Android database migrations exist for $oldVersion to $newVersion yet.")
    }

    /**
     * Replaces the account row by id and then adds the seven standard folders; those inserts
     * ignore conflicts, so editing an account keeps existing folder rows and their counts.
     */
    fun upsertAccount(account: MailAccount) {
        writableDatabase.insertWithOnConflict("accounts", null, account.values(), SQLiteDatabase.CONFLICT_REPLACE)
        ensureStandardFolders(account.id)
    }

    /**
     * All deletes share one transaction: if any fails, none of them persist. Rows in
     * remote_actions, calendar_events, contacts and rules are left untouched here.
     */
    fun deleteAccount(accountId: String) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            db.delete("messages", "account_id = ?", arrayOf(accountId))
            db.delete("folders", "account_id = ?", arrayOf(accountId))
            db.delete("outbox", "account_id = ?", arrayOf(accountId))
            db.delete("sync_runs", "account_id = ?", arrayOf(accountId))
            db.delete("deleted_messages", "account_id = ?", arrayOf(accountId))
            db.delete("accounts", "id = ?", arrayOf(accountId))
            db.setTransactionSuccessful()
        } finally {
            // Without setTransactionSuccessful having run, endTransaction rolls back every delete
            // above.
            db.endTransaction()
        }
    }

    /**
     * Oldest account first, by created_at.
     */
    fun accounts(): List<MailAccount> = readableDatabase.rawQuery("SELECT * FROM accounts ORDER BY created_at ASC", emptyArray()).use { cursor ->
        buildList {
            while (cursor.moveToNext()) {
                add(
                    MailAccount(
                        id = cursor.string("id"),
                        name = cursor.string("name"),
                        email = cursor.string("email"),
                        username = cursor.string("username"),
                        imapHost = cursor.string("imap_host"),
                        imapPort = cursor.int("imap_port"),
                        smtpHost = cursor.string("smtp_host"),
                        smtpPort = cursor.int("smtp_port"),
                        newestLimit = cursor.int("newest_limit"),
                        createdAt = cursor.long("created_at"),
                        updatedAt = cursor.long("updated_at"),
                        lastSyncAt = cursor.long("last_sync_at"),
                        health = cursor.string("health"),
                    ),
                )
            }
        }
    }

    /**
     * Groups by account, then puts the standard folders in a fixed order (Inbox 0 through Trash 5)
     * and sorts every other display name at rank 6 alphabetically. "Outbox" has no CASE entry, so
     * for one account the order is Inbox, Sent, Drafts, Archive, Junk, Trash, then for example
     * "Outbox", "Projects". full_sync_at is not read into MailFolder.
     */
    fun folders(): List<MailFolder> = readableDatabase.rawQuery("SELECT * FROM folders ORDER BY account_id ASC, CASE display_name WHEN 'Inbox' THEN 0 WHEN 'Sent' THEN 1 WHEN 'Drafts' THEN 2 WHEN 'Archive' THEN 3 WHEN 'Junk' THEN 4 WHEN 'Trash' THEN 5 ELSE 6 END, display_name ASC", emptyArray()).use { cursor ->
        buildList {
            while (cursor.moveToNext()) {
                add(
                    MailFolder(
                        id = cursor.string("id"),
                        accountId = cursor.string("account_id"),
                        name = cursor.string("name"),
                        displayName = cursor.string("display_name"),
                        messageCount = cursor.int("message_count"),
                        unreadCount = cursor.int("unread_count"),
                        lastSyncAt = cursor.long("last_sync_at"),
                    ),
                )
            }
        }
    }

    /**
     * Builds the WHERE clause from whichever filters are set; a blank accountId or folder drops
     * that condition, so both blank search every account and folder. Example: ("a1", "Inbox", "",
     * unreadOnly = true) gives "WHERE account_id = ? AND folder = ? AND read = 0 ORDER BY
     * received_at DESC LIMIT ?" with arguments a1, Inbox, 100.
     */
    fun messages(accountId: String, folder: String, query: String, limit: Int = 100, unreadOnly: Boolean = false, attachmentsOnly: Boolean = false, flaggedOnly: Boolean = false): List<MailMessage> {
        val clauses = mutableListOf<String>()
        val args = mutableListOf<String>()
        if (accountId.isNotBlank()) {
            clauses += "account_id = ?"
            args += accountId
        }
        if (folder.isNotBlank()) {
            clauses += "folder = ?"
            args += folder
        }
        if (query.isNotBlank()) {
            val terms = advancedTerms(query)
            // No term contains a colon, so the whole query is one plain-text search.
            if (terms.isEmpty()) {
                // The entire query, spaces included, is a single pattern: "red car" matches only
                // where that exact substring appears in one of the seven columns.
                clauses += "(sender LIKE ? OR sender_email LIKE ? OR recipients LIKE ? OR subject LIKE ? OR preview LIKE ? OR body_text LIKE ? OR attachment_names LIKE ?)"
                repeat(7) { args += "%$query%" }
            } else {
                // Advanced terms are combined with AND, so "from:bank subject:loan" needs both. If
                // every term had an unknown key or a blank value, the list is empty and no text
                // condition is added at all.
                terms.forEach { (clause, values) ->
                    clauses += clause
                    args += values
                }
            }
        }
        if (unreadOnly) clauses += "read = 0"
        if (attachmentsOnly) clauses += "has_attachments = 1"
        if (flaggedOnly) clauses += "flagged = 1"
        val where = if (clauses.isEmpty()) "" else "WHERE ${clauses.joinToString(" AND ")}"
        // The limit is bound as the final argument, matching the trailing LIMIT placeholder after
        // all filter arguments.
        return readableDatabase.rawQuery("SELECT * FROM messages $where ORDER BY received_at DESC LIMIT ?", (args + limit.toString()).toTypedArray()).use { cursor ->
            buildList {
                while (cursor.moveToNext()) add(cursor.toMessage())
            }
        }
    }

    // Parses "key:value" search terms; returns nothing when the query has no such term.
    private fun advancedTerms(query: String): List<Pair<String, List<String>>> {
        // Splits on runs of whitespace; once any term has a colon, words without one are dropped.
        // "from:bank invoice" yields only the sender clause: "invoice" gets the whole word as key
        // and an empty value and is skipped.
        val terms = query.split(Regex("\\s+")).map { it.trim() }.filter { it.isNotBlank() }
        if (terms.none { it.contains(":") }) return emptyList()
        val clauses = mutableListOf<Pair<String, List<String>>>()
        terms.forEach { term ->
            val key = term.substringBefore(":", term).lowercase()
            // Splits at the first colon only, so "subject:re:hello" searches for "re:hello".
            val value = term.substringAfter(":", "").trim()
            if (value.isBlank()) return@forEach
            // Unknown keys and unrecognised values such as "is:starred" or "has:links" add no
            // clause.
            when (key) {
                "from" -> clauses += "(sender LIKE ? OR sender_email LIKE ?)" to listOf("%$value%", "%$value%")
                "to" -> clauses += "recipients LIKE ?" to listOf("%$value%")
                "subject" -> clauses += "subject LIKE ?" to listOf("%$value%")
                "body" -> clauses += "(body_text LIKE ? OR preview LIKE ?)" to listOf("%$value%", "%$value%")
                "attachment", "file" -> clauses += "attachment_names LIKE ?" to listOf("%$value%")
                "is" -> when {
                    value.equals("unread", true) -> clauses += "read = 0" to emptyList()
                    value.equals("read", true) -> clauses += "read = 1" to emptyList()
                    value.equals("flagged", true) -> clauses += "flagged = 1" to emptyList()
                }
                "has" -> if (value.equals("attachments", true)) clauses += "has_attachments = 1" to emptyList()
            }
        }
        return clauses
    }

    /**
     * Returns null when no row has that id.
     */
    fun message(id: String): MailMessage? = readableDatabase.rawQuery("SELECT * FROM messages WHERE id = ?", arrayOf(id)).use { cursor ->
        if (cursor.moveToFirst()) cursor.toMessage() else null
    }

    /**
     * Every outbox item whatever its status, newest created first.
     */
    fun outbox(): List<OutboxItem> = readableDatabase.rawQuery("SELECT * FROM outbox ORDER BY created_at DESC", emptyArray()).use { cursor ->
        buildList {
            while (cursor.moveToNext()) {
                add(
                    OutboxItem(
                        id = cursor.string("id"),
                        accountId = cursor.string("account_id"),
                        to = cursor.string("to_list"),
                        cc = cursor.string("cc"),
                        bcc = cursor.string("bcc"),
                        subject = cursor.string("subject"),
                        body = cursor.string("body"),
                        bodyFormat = cursor.string("body_format"),
                        attachments = cursor.string("attachments"),
                        scheduledAt = cursor.long("scheduled_at"),
                        status = cursor.string("status"),
                        error = cursor.string("error"),
                        createdAt = cursor.long("created_at"),
                        updatedAt = cursor.long("updated_at"),
                    ),
                )
            }
        }
    }

    /**
     * The most recent runs by start time, 20 by default.
     */
    fun syncHistory(limit: Int = 20): List<SyncRun> = readableDatabase.rawQuery("SELECT * FROM sync_runs ORDER BY started_at DESC LIMIT ?", arrayOf(limit.toString())).use { cursor ->
        buildList {
            while (cursor.moveToNext()) {
                add(
                    SyncRun(
                        id = cursor.string("id"),
                        accountId = cursor.string("account_id"),
                        folder = cursor.string("folder"),
                        startedAt = cursor.long("started_at"),
                        finishedAt = cursor.long("finished_at"),
                        status = cursor.string("status"),
                        detail = cursor.string("detail"),
                        headers = cursor.int("headers"),
                        bodies = cursor.int("bodies"),
                        sent = cursor.int("sent"),
                    ),
                )
            }
        }
    }

    /**
     * Replaces any existing run with the same id.
     */
    fun recordSync(run: SyncRun) {
        writableDatabase.insertWithOnConflict("sync_runs", null, ContentValues().apply {
            put("id", run.id)
            put("account_id", run.accountId)
            put("folder", run.folder)
            put("started_at", run.startedAt)
            put("finished_at", run.finishedAt)
            put("status", run.status)
            put("detail", run.detail)
            put("headers", run.headers)
            put("bodies", run.bodies)
            put("sent", run.sent)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Writes one folder's messages in a single transaction, keeping local read and flag marks,
     * optionally pruning rows missing from items, and then refreshing that folder's counts and
     * sync times.
     */
    fun cacheMessages(accountId: String, folderName: String, items: List<MailMessage>, replaceFolder: Boolean = false, fullBackfill: Boolean = false) {
        // Each item costs one lookup in deleted_messages; ids deleted locally are never written
        // back, even when the server still reports them.
        val safeItems = items.filterNot { isLocallyDeleted(it.id) }
        val db = writableDatabase
        db.beginTransaction()
        try {
            // Read before any delete or replace so the local read and flagged values survive the
            // overwrite below.
            val currentState = db.rawQuery(
                "SELECT id, read, flagged FROM messages WHERE account_id = ? AND folder = ?",
                arrayOf(accountId, folderName),
            ).use { cursor ->
                buildMap {
                    while (cursor.moveToNext()) {
                        put(cursor.string("id"), cursor.int("read") to cursor.int("flagged"))
                    }
                }
            }
            // With replaceFolder and nothing to keep, the whole folder is emptied.
            if (replaceFolder && safeItems.isEmpty()) {
                db.delete("messages", "account_id = ? AND folder = ?", arrayOf(accountId, folderName))
            } else if (replaceFolder) {
                val ids = safeItems.map { it.id }
                // Keeps only ids present in the new list. Example: stored a, b, c and items b, c,
                // d: a is deleted, b and c are overwritten and d is inserted. Rows removed here
                // are not recorded in deleted_messages.
                db.delete("messages", "account_id = ? AND folder = ? AND id NOT IN (${ids.joinToString(",") { "?" }})", (listOf(accountId, folderName) + ids).toTypedArray())
            }
            safeItems.forEach { message ->
                // Keep read/flagged marks that were already set locally.
                val localState = currentState[message.id]
                // Read and flagged are OR-ed: a message marked read locally (1) stays read even
                // when the server copy says unread; a row with no local state takes the server
                // value.
                val read = if (message.read || localState?.first == 1) 1 else 0
                val flagged = if (message.flagged || localState?.second == 1) 1 else 0
                // Replaces the whole row, so body, preview and attachment data always come from
                // the new item.
                db.insertWithOnConflict("messages", null, ContentValues().apply {
                    put("id", message.id)
                    put("account_id", message.accountId)
                    // Stores the item's own folder value, while the pruning above and the counts
                    // below use folderName.
                    put("folder", message.folder)
                    put("uid", message.uid)
                    put("sender", message.sender)
                    put("sender_email", message.senderEmail)
                    put("recipients", message.recipients)
                    put("subject", message.subject)
                    put("preview", message.preview)
                    put("received_at", message.receivedAt)
                    put("read", read)
                    put("flagged", flagged)
                    put("has_attachments", if (message.hasAttachments) 1 else 0)
                    put("attachment_names", message.attachmentNames)
                    put("body_text", message.bodyText)
                    put("body_html", message.bodyHtml)
                    put("cached_at", message.cachedAt)
                }, SQLiteDatabase.CONFLICT_REPLACE)
            }
            // Counts after the writes, so they include inserts and exclude pruned rows.
            val counts = db.rawQuery("SELECT COUNT(*) AS total, SUM(CASE WHEN read = 0 THEN 1 ELSE 0 END) AS unread FROM messages WHERE account_id = ? AND folder = ?", arrayOf(accountId, folderName)).use { cursor ->
                if (cursor.moveToFirst()) cursor.int("total") to cursor.int("unread") else 0 to 0
            }
            // Matched by display_name; if no folder row has that name, nothing is updated.
            // last_sync_at is stamped on every call, full_sync_at only when fullBackfill is true.
            db.update("folders", ContentValues().apply {
                put("message_count", counts.first)
                put("unread_count", counts.second)
                put("last_sync_at", System.currentTimeMillis())
                if (fullBackfill) put("full_sync_at", System.currentTimeMillis())
            }, "account_id = ? AND display_name = ?", arrayOf(accountId, folderName))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Returns 0 when the folder row is missing or was never written with fullBackfill.
     */
    fun folderFullSyncAt(accountId: String, folderName: String): Long {
        return readableDatabase.rawQuery(
            "SELECT full_sync_at FROM folders WHERE account_id = ? AND display_name = ?",
            arrayOf(accountId, folderName),
        ).use { cursor ->
            if (cursor.moveToFirst()) cursor.long("full_sync_at") else 0L
        }
    }

    /**
     * Each null argument leaves its column alone; passing folder moves the message. With every
     * argument null nothing is written, but counts are still recalculated.
     */
    fun updateMessage(id: String, read: Boolean? = null, flagged: Boolean? = null, folder: String? = null) {
        val values = ContentValues().apply {
            read?.let { put("read", if (it) 1 else 0) }
            flagged?.let { put("flagged", if (it) 1 else 0) }
            folder?.let { put("folder", it) }
        }
        if (values.size() > 0) writableDatabase.update("messages", values, "id = ?", arrayOf(id))
        // A read change or a move can alter counts in two folders, so every folder is recounted.
        recalculateFolders()
    }

    /**
     * Uses a fresh id on each call, so repeated calls queue separate rows; the message's folder
     * and uid are copied as they are at this moment.
     */
    fun enqueueRemoteAction(message: MailMessage, action: String, payload: String = "") {
        val now = System.currentTimeMillis()
        writableDatabase.insertWithOnConflict("remote_actions", null, ContentValues().apply {
            put("id", newId("remote-action"))
            put("account_id", message.accountId)
            put("message_id", message.id)
            put("folder", message.folder)
            put("uid", message.uid)
            put("action", action)
            put("payload", payload)
            put("status", "pending")
            put("attempts", 0)
            put("last_error", "")
            put("created_at", now)
            put("updated_at", now)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * One account's 'pending' actions, oldest first and at most 100; rows in 'failed' are not
     * returned.
     */
    fun pendingRemoteActions(accountId: String): List<RemoteAction> = readableDatabase.rawQuery(
        "SELECT * FROM remote_actions WHERE account_id = ? AND status = 'pending' ORDER BY created_at ASC LIMIT 100",
        arrayOf(accountId),
    ).use { cursor ->
        buildList {
            while (cursor.moveToNext()) {
                add(
                    RemoteAction(
                        id = cursor.string("id"),
                        accountId = cursor.string("account_id"),
                        messageId = cursor.string("message_id"),
                        folder = cursor.string("folder"),
                        uid = cursor.long("uid"),
                        action = cursor.string("action"),
                        payload = cursor.string("payload"),
                        status = cursor.string("status"),
                        attempts = cursor.int("attempts"),
                        lastError = cursor.string("last_error"),
                        createdAt = cursor.long("created_at"),
                        updatedAt = cursor.long("updated_at"),
                    ),
                )
            }
        }
    }

    /**
     * Across all accounts, most recently updated first; one placeholder per status, with the limit
     * bound last.
     */
    fun remoteActions(statuses: Set<String> = setOf("pending", "failed"), limit: Int = 100): List<RemoteAction> {
        val placeholders = statuses.joinToString(",") { "?" }
        return readableDatabase.rawQuery(
            "SELECT * FROM remote_actions WHERE status IN ($placeholders) ORDER BY updated_at DESC LIMIT ?",
            (statuses.toList() + limit.toString()).toTypedArray(),
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) add(cursor.toRemoteAction())
            }
        }
    }

    /**
     * The current attempts value is read first and written back plus one, only for 'failed':
     * attempts 2 becomes 3 on failure, while any other status keeps 2.
     */
    fun updateRemoteActionStatus(id: String, status: String, error: String = "") {
        writableDatabase.update("remote_actions", ContentValues().apply {
            put("status", status)
            put("last_error", error)
            put("updated_at", System.currentTimeMillis())
            if (status == "failed") put("attempts", remoteActionAttempts(id) + 1)
        }, "id = ?", arrayOf(id))
    }

    /**
     * Puts the action back in the pending queue and clears its error; attempts keeps its count.
     */
    fun retryRemoteAction(id: String) {
        writableDatabase.update("remote_actions", ContentValues().apply {
            put("status", "pending")
            put("last_error", "")
            put("updated_at", System.currentTimeMillis())
        }, "id = ?", arrayOf(id))
    }

    fun deleteRemoteAction(id: String) {
        writableDatabase.delete("remote_actions", "id = ?", arrayOf(id))
    }

    /**
     * Returns 0 when the action row does not exist.
     */
    private fun remoteActionAttempts(id: String): Int = readableDatabase.rawQuery(
        "SELECT attempts FROM remote_actions WHERE id = ?",
        arrayOf(id),
    ).use { cursor ->
        if (cursor.moveToFirst()) cursor.int("attempts") else 0
    }

    /**
     * markDeleted reads the cached row to copy account, folder and uid, so it must run before the
     * delete.
     */
    fun deleteMessage(id: String) {
        markDeleted(id)
        writableDatabase.delete("messages", "id = ?", arrayOf(id))
        recalculateFolders()
    }

    /**
     * A blank accountId counts deleted records for every account.
     */
    fun deletedMessageCount(accountId: String = ""): Int {
        val where = if (accountId.isBlank()) "" else "WHERE account_id = ?"
        val args = if (accountId.isBlank()) emptyArray<String>() else arrayOf(accountId)
        return readableDatabase.rawQuery("SELECT COUNT(*) AS total FROM deleted_messages $where", args).use { cursor ->
            if (cursor.moveToFirst()) cursor.int("total") else 0
        }
    }

    /**
     * Ids are collected first so each can be recorded in deleted_messages before its row
     * disappears; returns the number of message rows removed.
     */
    fun deleteMessagesInFolder(accountId: String, folder: String): Int {
        val ids = readableDatabase.rawQuery(
            "SELECT id FROM messages WHERE account_id = ? AND folder = ?",
            arrayOf(accountId, folder),
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) add(cursor.string("id"))
            }
        }
        ids.forEach(::markDeleted)
        val deleted = writableDatabase.delete("messages", "account_id = ? AND folder = ?", arrayOf(accountId, folder))
        recalculateFolders()
        return deleted
    }

    // Remembers a deleted message so later syncs do not cache it again.
    private fun markDeleted(id: String) {
        // Messages not in the cache are skipped, leaving no record.
        val message = message(id) ?: return
        writableDatabase.insertWithOnConflict("deleted_messages", null, ContentValues().apply {
            put("id", message.id)
            put("account_id", message.accountId)
            put("folder", message.folder)
            put("uid", message.uid)
            put("deleted_at", System.currentTimeMillis())
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * True when the id has a record in deleted_messages.
     */
    private fun isLocallyDeleted(id: String): Boolean {
        return readableDatabase.rawQuery("SELECT 1 FROM deleted_messages WHERE id = ? LIMIT 1", arrayOf(id)).use { cursor ->
            cursor.moveToFirst()
        }
    }

    /**
     * Finds cached messages whose preview or body still contain CSS markers, cleans them with
     * cleanCachedMessageText and returns how many rows actually changed.
     */
    fun repairMessageTextArtifacts(): Int {
        val rows = readableDatabase.rawQuery(
            """SELECT id, preview, body_text FROM messages
            WHERE preview LIKE '%@media%'
               OR preview LIKE '%display:none%'
               OR preview LIKE '%!important%'
               OR body_text LIKE '%@media%'
               OR body_text LIKE '%display:none%'
               OR body_text LIKE '%!important%'""",
            emptyArray(),
        ).use { cursor ->
            buildList {
                // All matching rows are read into memory before any write, so the updates don't
                // run against an open cursor.
                while (cursor.moveToNext()) add(Triple(cursor.string("id"), cursor.string("preview"), cursor.string("body_text")))
            }
        }
        if (rows.isEmpty()) return 0
        val db = writableDatabase
        db.beginTransaction()
        try {
            var cleaned = 0
            rows.forEach { (id, oldPreview, oldBody) ->
                val body = cleanCachedMessageText(oldBody)
                // If cleaning leaves the preview blank, it becomes the first non-blank body line,
                // cut to 180 characters, or empty.
                val preview = cleanCachedMessageText(oldPreview).ifBlank { body.lineSequence().firstOrNull { it.isNotBlank() }?.take(180).orEmpty() }
                // Rows whose text comes out unchanged are neither written nor counted.
                if (preview != oldPreview || body != oldBody) {
                    db.update("messages", ContentValues().apply {
                        put("preview", preview)
                        put("body_text", body)
                    }, "id = ?", arrayOf(id))
                    cleaned++
                }
            }
            db.setTransactionSuccessful()
            return cleaned
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Insert-or-replace by id, so the same call also saves edits to an existing item.
     */
    fun enqueueOutbox(item: OutboxItem) {
        writableDatabase.insertWithOnConflict("outbox", null, ContentValues().apply {
            put("id", item.id)
            put("account_id", item.accountId)
            put("to_list", item.to)
            put("cc", item.cc)
            put("bcc", item.bcc)
            put("subject", item.subject)
            put("body", item.body)
            put("body_format", item.bodyFormat)
            put("attachments", item.attachments)
            put("scheduled_at", item.scheduledAt)
            put("status", item.status)
            put("error", item.error)
            put("created_at", item.createdAt)
            put("updated_at", item.updatedAt)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Returns every 'queued' item plus 'scheduled' items whose time has come, oldest created
     * first. Example with now = 1000: scheduled_at 900 is included, 1500 is not and 0 never is.
     */
    fun queuedOutbox(now: Long = System.currentTimeMillis()): List<OutboxItem> = readableDatabase.rawQuery(
        "SELECT * FROM outbox WHERE status = 'queued' OR (status = 'scheduled' AND scheduled_at > 0 AND scheduled_at <= ?) ORDER BY created_at ASC",
        arrayOf(now.toString()),
    ).use { cursor ->
        buildList {
            while (cursor.moveToNext()) {
                add(
                    OutboxItem(
                        id = cursor.string("id"),
                        accountId = cursor.string("account_id"),
                        to = cursor.string("to_list"),
                        cc = cursor.string("cc"),
                        bcc = cursor.string("bcc"),
                        subject = cursor.string("subject"),
                        body = cursor.string("body"),
                        bodyFormat = cursor.string("body_format"),
                        attachments = cursor.string("attachments"),
                        scheduledAt = cursor.long("scheduled_at"),
                        status = cursor.string("status"),
                        error = cursor.string("error"),
                        createdAt = cursor.long("created_at"),
                        updatedAt = cursor.long("updated_at"),
                    ),
                )
            }
        }
    }

    /**
     * Also stamps updated_at; error defaults to empty, clearing any earlier message.
     */
    fun updateOutboxStatus(id: String, status: String, error: String = "") {
        writableDatabase.update("outbox", ContentValues().apply {
            put("status", status)
            put("error", error)
            put("updated_at", System.currentTimeMillis())
        }, "id = ?", arrayOf(id))
    }

    fun deleteOutbox(id: String) {
        writableDatabase.delete("outbox", "id = ?", arrayOf(id))
    }

    /**
     * Insert-or-replace by id, so all columns, including external ids, come from item.
     */
    fun saveCalendarEvent(item: CalendarEvent) {
        writableDatabase.insertWithOnConflict("calendar_events", null, ContentValues().apply {
            put("id", item.id)
            put("title", item.title)
            put("starts_at", item.startsAt)
            put("ends_at", item.endsAt)
            put("type", item.type)
            put("location", item.location)
            put("attendees", item.attendees)
            put("notes", item.notes)
            put("source_message_id", item.sourceMessageId)
            put("reminder_minutes", item.reminderMinutes)
            put("recurrence", item.recurrence)
            put("status", item.status)
            put("external_calendar_id", item.externalCalendarId)
            put("external_event_id", item.externalEventId)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * The 100 events with the earliest start times, past ones included; the external ids are read
     * with optionalString, which gives an empty string if the column is absent.
     */
    fun calendarEvents(): List<CalendarEvent> = readableDatabase.rawQuery("SELECT * FROM calendar_events ORDER BY starts_at ASC LIMIT 100", emptyArray()).use { cursor ->
        buildList {
            while (cursor.moveToNext()) {
                add(
                    CalendarEvent(
                        id = cursor.string("id"),
                        title = cursor.string("title"),
                        startsAt = cursor.long("starts_at"),
                        endsAt = cursor.long("ends_at"),
                        type = cursor.string("type"),
                        location = cursor.string("location"),
                        attendees = cursor.string("attendees"),
                        notes = cursor.string("notes"),
                        sourceMessageId = cursor.string("source_message_id"),
                        reminderMinutes = cursor.int("reminder_minutes"),
                        recurrence = cursor.string("recurrence"),
                        status = cursor.string("status"),
                        externalCalendarId = cursor.optionalString("external_calendar_id"),
                        externalEventId = cursor.optionalString("external_event_id"),
                    ),
                )
            }
        }
    }

    /**
     * Returns null when no event has that id.
     */
    fun calendarEvent(id: String): CalendarEvent? = readableDatabase.rawQuery("SELECT * FROM calendar_events WHERE id = ? LIMIT 1", arrayOf(id)).use { cursor ->
        if (!cursor.moveToFirst()) null else CalendarEvent(
            id = cursor.string("id"),
            title = cursor.string("title"),
            startsAt = cursor.long("starts_at"),
            endsAt = cursor.long("ends_at"),
            type = cursor.string("type"),
            location = cursor.string("location"),
            attendees = cursor.string("attendees"),
            notes = cursor.string("notes"),
            sourceMessageId = cursor.string("source_message_id"),
            reminderMinutes = cursor.int("reminder_minutes"),
            recurrence = cursor.string("recurrence"),
            status = cursor.string("status"),
            externalCalendarId = cursor.optionalString("external_calendar_id"),
            externalEventId = cursor.optionalString("external_event_id"),
        )
    }

    /**
     * Writes only the two external link columns; the rest of the event is left as is.
     */
    fun updateCalendarExternalLink(id: String, externalCalendarId: String, externalEventId: String) {
        writableDatabase.update("calendar_events", ContentValues().apply {
            put("external_calendar_id", externalCalendarId)
            put("external_event_id", externalEventId)
        }, "id = ?", arrayOf(id))
    }

    fun deleteCalendarEvent(id: String) {
        writableDatabase.delete("calendar_events", "id = ?", arrayOf(id))
    }

    /**
     * email is UNIQUE, so insert-or-replace also removes a row with a different id that has the
     * same email before inserting this one.
     */
    fun saveContact(item: ContactCard) {
        writableDatabase.insertWithOnConflict("contacts", null, ContentValues().apply {
            put("id", item.id)
            put("name", item.name)
            put("email", item.email)
            put("phone", item.phone)
            put("company", item.company)
            put("group_name", item.groupName)
            put("notes", item.notes)
            put("updated_at", item.updatedAt)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Sorted by name ignoring case, at most 200.
     */
    fun contacts(): List<ContactCard> = readableDatabase.rawQuery("SELECT * FROM contacts ORDER BY name COLLATE NOCASE ASC LIMIT 200", emptyArray()).use { cursor ->
        buildList {
            while (cursor.moveToNext()) {
                add(
                    ContactCard(
                        id = cursor.string("id"),
                        name = cursor.string("name"),
                        email = cursor.string("email"),
                        phone = cursor.string("phone"),
                        company = cursor.string("company"),
                        groupName = cursor.string("group_name"),
                        notes = cursor.string("notes"),
                        updatedAt = cursor.long("updated_at"),
                    ),
                )
            }
        }
    }

    fun deleteContact(id: String) {
        writableDatabase.delete("contacts", "id = ?", arrayOf(id))
    }

    /**
     * Insert-or-replace by id; enabled is stored as 1 or 0 and read back as true only for 1.
     */
    fun saveRule(item: RuleCard) {
        writableDatabase.insertWithOnConflict("rules", null, ContentValues().apply {
            put("id", item.id)
            put("name", item.name)
            put("condition_text", item.condition)
            put("action_text", item.action)
            put("enabled", if (item.enabled) 1 else 0)
            put("updated_at", item.updatedAt)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Most recently updated first, at most 100.
     */
    fun rules(): List<RuleCard> = readableDatabase.rawQuery("SELECT * FROM rules ORDER BY updated_at DESC LIMIT 100", emptyArray()).use { cursor ->
        buildList {
            while (cursor.moveToNext()) {
                add(
                    RuleCard(
                        id = cursor.string("id"),
                        name = cursor.string("name"),
                        condition = cursor.string("condition_text"),
                        action = cursor.string("action_text"),
                        enabled = cursor.int("enabled") == 1,
                        updatedAt = cursor.long("updated_at"),
                    ),
                )
            }
        }
    }

    fun deleteRule(id: String) {
        writableDatabase.delete("rules", "id = ?", arrayOf(id))
    }

    /**
     * A lastSyncAt of 0 or less keeps the stored last sync time; health and updated_at are written
     * every time.
     */
    fun updateAccountHealth(accountId: String, health: String, lastSyncAt: Long = 0) {
        writableDatabase.update("accounts", ContentValues().apply {
            put("health", health)
            put("updated_at", System.currentTimeMillis())
            if (lastSyncAt > 0) put("last_sync_at", lastSyncAt)
        }, "id = ?", arrayOf(accountId))
    }

    /**
     * Runs each list query on its own, with their default caps: 100 latest messages, 100 pending
     * or failed actions, 20 sync runs, 100 events, 200 contacts, 100 rules; accounts, folders and
     * outbox are uncapped.
     */
    fun snapshot(): DashboardState = DashboardState(accounts(), folders(), latestMessages(), outbox(), remoteActions(), syncHistory(), calendarEvents(), contacts(), rules())

    /**
     * Newest messages across every account and folder; the same mapping as toMessage, written with
     * named arguments.
     */
    fun latestMessages(limit: Int = 100): List<MailMessage> = readableDatabase.rawQuery("SELECT * FROM messages ORDER BY received_at DESC LIMIT ?", arrayOf(limit.toString())).use { cursor ->
        buildList {
            while (cursor.moveToNext()) {
                add(
                    MailMessage(
                        id = cursor.string("id"),
                        accountId = cursor.string("account_id"),
                        folder = cursor.string("folder"),
                        uid = cursor.long("uid"),
                        sender = cursor.string("sender"),
                        senderEmail = cursor.string("sender_email"),
                        recipients = cursor.string("recipients"),
                        subject = cursor.string("subject"),
                        preview = cursor.string("preview"),
                        receivedAt = cursor.long("received_at"),
                        read = cursor.int("read") == 1,
                        flagged = cursor.int("flagged") == 1,
                        hasAttachments = cursor.int("has_attachments") == 1,
                        attachmentNames = cursor.string("attachment_names"),
                        bodyText = cursor.string("body_text"),
                        bodyHtml = cursor.string("body_html"),
                        cachedAt = cursor.long("cached_at"),
                    ),
                )
            }
        }
    }

    /**
     * Recounts every folder of every account, one COUNT query per folder, matching messages on
     * display_name; sync timestamps are not touched.
     */
    private fun recalculateFolders() {
        val db = writableDatabase
        folders().forEach { folder ->
            val counts = db.rawQuery("SELECT COUNT(*) AS total, SUM(CASE WHEN read = 0 THEN 1 ELSE 0 END) AS unread FROM messages WHERE account_id = ? AND folder = ?", arrayOf(folder.accountId, folder.displayName)).use { cursor ->
                if (cursor.moveToFirst()) cursor.int("total") to cursor.int("unread") else 0 to 0
            }
            db.update("folders", ContentValues().apply {
                put("message_count", counts.first)
                put("unread_count", counts.second)
            }, "id = ?", arrayOf(folder.id))
        }
    }

    /**
     * Folder ids are the account id, a colon and the lower-case name, such as "acc1:inbox", so
     * reinserting for the same account hits the same ids and is ignored.
     */
    private fun ensureStandardFolders(accountId: String) {
        val names = listOf("Inbox", "Sent", "Drafts", "Archive", "Junk", "Trash", "Outbox")
        val db = writableDatabase
        names.forEach { name ->
            db.insertWithOnConflict("folders", null, ContentValues().apply {
                put("id", "$accountId:${name.lowercase()}")
                put("account_id", accountId)
                put("name", name)
                put("display_name", name)
                put("message_count", 0)
                put("unread_count", 0)
                put("last_sync_at", 0L)
                put("full_sync_at", 0L)
            }, SQLiteDatabase.CONFLICT_IGNORE)
        }
    }

    /**
     * Column names must match the accounts table; accounts() reads them back by these same names.
     */
    private fun MailAccount.values(): ContentValues = ContentValues().apply {
        put("id", id)
        put("name", name)
        put("email", email)
        put("username", username)
        put("imap_host", imapHost)
        put("imap_port", imapPort)
        put("smtp_host", smtpHost)
        put("smtp_port", smtpPort)
        put("newest_limit", newestLimit)
        put("created_at", createdAt)
        put("updated_at", updatedAt)
        put("last_sync_at", lastSyncAt)
        put("health", health)
    }
}

/**
 * Positional arguments, so this order must follow the MailMessage constructor's parameter order.
 */
private fun Cursor.toMessage() = MailMessage(
    string("id"), string("account_id"), string("folder"), long("uid"),
    string("sender"), string("sender_email"), string("recipients"), string("subject"),
    string("preview"), long("received_at"), int("read") == 1,
    int("flagged") == 1, int("has_attachments") == 1, string("attachment_names"),
    string("body_text"), string("body_html"), long("cached_at")
)

/**
 * Throws IllegalArgumentException if the column is missing; SQL NULL becomes an empty string.
 */
internal fun Cursor.string(column: String): String = getString(getColumnIndexOrThrow(column)).orEmpty()
/**
 * Unlike string, an absent column gives an empty string instead of an exception.
 */
private fun Cursor.optionalString(column: String): String = getColumnIndex(column).takeIf { it >= 0 }?.let { getString(it).orEmpty() }.orEmpty()
internal fun Cursor.int(column: String): Int = getInt(getColumnIndexOrThrow(column))
internal fun Cursor.long(column: String): Long = getLong(getColumnIndexOrThrow(column))

/**
 * Positional arguments in the RemoteAction constructor's order; pendingRemoteActions builds the
 * same object with named ones.
 */
private fun Cursor.toRemoteAction() = RemoteAction(
    string("id"),
    string("account_id"),
    string("message_id"),
    string("folder"),
    long("uid"),
    string("action"),
    string("payload"),
    string("status"),
    int("attempts"),
    string("last_error"),
    long("created_at"),
    long("updated_at")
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

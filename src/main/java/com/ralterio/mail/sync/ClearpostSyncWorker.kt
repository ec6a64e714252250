/*
 * Runs a background mail sync, then posts a new-mail notification and any calendar reminders that
 * have come due. Background scheduling is a self-renewing chain of one-time requests under one
 * unique name rather than a periodic request: schedule starts the chain with KEEP, and every run's
 * finally block appends the next run with APPEND_OR_REPLACE. State shared between runs lives in
 * the "clearpost.ui" preferences: the background-sync switch, the muted account and folder sets,
 * and the lastNotifiedMailAt and lastReminderAt timestamps. scheduleOneTime uses its own unique
 * name, so a delayed one-off run replaces only an earlier one-off run.
 */
package com.ralterio.mail.sync

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.ralterio.mail.data.ClearpostDatabase
import com.ralterio.mail.security.CredentialStore
import java.util.concurrent.TimeUnit

class ClearpostSyncWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val preferences = applicationContext.getSharedPreferences("clearpost.ui", Context.MODE_PRIVATE)
        // This return comes before the try, so the finally block never runs and no next run is
        // enqueued: turning the switch off ends the chain.
        if (!preferences.getBoolean("backgroundSyncEnabled", true)) return Result.success()
        try {
            val database = ClearpostDatabase(applicationContext)
            val engine = MailSyncEngine(applicationContext, database, CredentialStore(applicationContext))
            // The baseline is read before syncAll, so only mail with a later received time counts
            // as new.
            val notifiedBefore = preferences.getLong("lastNotifiedMailAt", 0L)
            engine.syncAll()
            val mutedAccounts = preferences.getStringSet("mutedAccountIds", emptySet()).orEmpty()
            val mutedFolders = preferences.getStringSet("mutedFolderKeys", emptySet()).orEmpty()
            // A folder is muted by an "accountId:displayName" key. At most 25 unread messages are
            // taken per folder, which also caps the fresh count.
            val messages = database.folders()
                .filter { it.accountId !in mutedAccounts }
                .filterNot { mutedFolders.contains("${it.accountId}:${it.displayName}") }
                .flatMap { database.messages(it.accountId, it.displayName, "", 25, unreadOnly = true) }
            val newestReceived = messages.maxOfOrNull { it.receivedAt } ?: 0L
            // On the very first run the baseline is 0, so nothing is notified and only the
            // baseline is set. Example: baseline 1000 and unread messages received at 900, 1100
            // and 1200 give freshCount 2, and 1200 is stored.
            val freshCount = if (notifiedBefore == 0L) 0 else messages.count { it.receivedAt > notifiedBefore }
            Notifications.ensureChannel(applicationContext)
            if (freshCount > 0) Notifications.showNewMail(applicationContext, freshCount)
            // The stored time only moves forward. With no unread mail, newestReceived is 0 and
            // nothing is written.
            if (newestReceived > notifiedBefore) {
                preferences.edit().putLong("lastNotifiedMailAt", newestReceived).apply()
            }
            // Reminders whose time (start minus reminder minutes) came since the previous run; the
            // first run looks back one interval.
            val now = System.currentTimeMillis()
            val remindedBefore = preferences.getLong("lastReminderAt", now - TimeUnit.MINUTES.toMillis(BACKGROUND_INTERVAL_MINUTES))
            if (preferences.getBoolean("calendarNotificationsEnabled", true)) {
                // The window excludes remindedBefore and includes now, so a reminder that falls
                // exactly on a boundary fires once. Example: startsAt 10:30 with reminderMinutes
                // 15 fires in the run whose window covers 10:15.
                database.calendarEvents().filter { it.startsAt - it.reminderMinutes * 60_000L in (remindedBefore + 1)..now }.forEach { ReminderNotifications.show(applicationContext, it.title) }
            }
            // This is saved even when calendar notifications are off, so turning them back on does
            // not fire a backlog of old reminders.
            preferences.edit().putLong("lastReminderAt", now).apply()
            return Result.success()
        } catch (error: Exception) {
            // The next run is chained after this one (finally, below) and a failed run would fail
            // it too, ending the chain: a failed run is retried instead.
            return Result.retry()
        } finally {
            scheduleNextBackground(applicationContext)
        }
    }

    companion object {
        /**
         * The plain name and "$UNIQUE_WORK.startup" are only cancelled here and never enqueued;
         * the constant also serves as the prefix for the other names.
         */
        const val UNIQUE_WORK = "clearpost.full-send-receive"
        private const val BACKGROUND_WORK = "$UNIQUE_WORK.background"
        private const val SCHEDULED_SEND_WORK = "$UNIQUE_WORK.scheduled"
        private const val BACKGROUND_INTERVAL_MINUTES = 10L

        fun schedule(context: Context) {
            val preferences = context.getSharedPreferences("clearpost.ui", Context.MODE_PRIVATE)
            if (!preferences.getBoolean("backgroundSyncEnabled", true)) return
            WorkManager.getInstance(context).cancelUniqueWork(UNIQUE_WORK)
            // KEEP lets schedule be called repeatedly without pushing back a run that is already
            // pending.
            enqueueBackground(context, ExistingWorkPolicy.KEEP, BACKGROUND_INTERVAL_MINUTES, TimeUnit.MINUTES)
            WorkManager.getInstance(context).cancelUniqueWork("$UNIQUE_WORK.startup")
        }

        fun scheduleOneTime(context: Context, delayMs: Long) {
            val preferences = context.getSharedPreferences("clearpost.ui", Context.MODE_PRIVATE)
            if (!preferences.getBoolean("backgroundSyncEnabled", true)) return
            val request = OneTimeWorkRequestBuilder<ClearpostSyncWorker>()
                .setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .build()
            // REPLACE means a new call overrides the delay of any pending one-off run.
            WorkManager.getInstance(context).enqueueUniqueWork(SCHEDULED_SEND_WORK, ExistingWorkPolicy.REPLACE, request)
        }

        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(UNIQUE_WORK)
            WorkManager.getInstance(context).cancelUniqueWork(BACKGROUND_WORK)
            WorkManager.getInstance(context).cancelUniqueWork("$UNIQUE_WORK.startup")
            WorkManager.getInstance(context).cancelUniqueWork(SCHEDULED_SEND_WORK)
        }

        private fun scheduleNextBackground(context: Context) {
            val preferences = context.getSharedPreferences("clearpost.ui", Context.MODE_PRIVATE)
            if (!preferences.getBoolean("backgroundSyncEnabled", true)) return
            // Called while this run is still active under BACKGROUND_WORK, so the new request is
            // appended and starts after this run finishes. If the existing work has failed or been
            // cancelled, it starts a fresh chain instead.
            enqueueBackground(context, ExistingWorkPolicy.APPEND_OR_REPLACE, BACKGROUND_INTERVAL_MINUTES, TimeUnit.MINUTES)
        }

        /**
         * Every background request waits for a connected network before it runs.
         */
        private fun enqueueBackground(
            context: Context,
            policy: ExistingWorkPolicy,
            initialDelay: Long,
            unit: TimeUnit,
        ) {
            val request = OneTimeWorkRequestBuilder<ClearpostSyncWorker>()
                .setInitialDelay(initialDelay, unit)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .build()
            WorkManager.getInstance(context).enqueueUniqueWork(BACKGROUND_WORK, policy, request)
        }

    }
}

package com.ralterio.mail

import android.app.DownloadManager
import android.app.NotificationManager
import android.content.Intent
import android.provider.Settings
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.ralterio.mail.data.ClearpostDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SettingsTest : AppTestBase() {
    private val workManager get() = WorkManager.getInstance(context)
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
    private fun backgroundWork() = workManager.getWorkInfosForUniqueWork("clearpost.full-send-receive.background").get()

    /** Lets WorkManager run the background sync that is waiting, as it would once its delay and network are there. */
    private fun runBackgroundWork() {
        val work = backgroundWork().single { it.state == WorkInfo.State.ENQUEUED }
        WorkManagerTestInitHelper.getTestDriver(context)!!.apply {
            setInitialDelayMet(work.id)
            setAllConstraintsMet(work.id)
        }
        waitUntil { workManager.getWorkInfoById(work.id).get()!!.state == WorkInfo.State.SUCCEEDED }
    }

    @Test
    fun switchesAreKeptAcrossARestartAndBackgroundSyncFollowsThem() {
        launch()
        click("Settings")
        click("Background sync")
        click("Safe HTML")
        waitUntil { backgroundWork().all { it.state == WorkInfo.State.CANCELLED } }
        val preferences = context.getSharedPreferences("clearpost.ui", 0)
        assertFalse(preferences.getBoolean("backgroundSyncEnabled", true))
        launch()
        click("Settings")
        assertFalse(model().mutableUi.value.backgroundSyncEnabled || model().mutableUi.value.safeHtml)
        click("Background sync")
        waitUntil { backgroundWork().any { it.state == WorkInfo.State.ENQUEUED } }
    }

    @Test
    fun accountSyncOffIsSkippedAndMutesAreKeptUnderTheWorkersKeys() {
        val id = seedAccount()
        launch()
        click("Settings")
        click("Sync alice@example.org")
        click("Mute alice@example.org")
        click("Mute Junk (0 unread)")
        val preferences = context.getSharedPreferences("clearpost.ui", 0)
        assertEquals(setOf(id), preferences.getStringSet("disabledAccountIds", null))
        assertEquals(setOf(id), preferences.getStringSet("mutedAccountIds", null))
        assertEquals(setOf("$id:Junk"), preferences.getStringSet("mutedFolderKeys", null))
        click("Mail")
        click("Send/receive")
        waitForText("No accounts enabled for sync")
    }

    @Test
    fun failedImapActionIsRetriedAndDone() {
        seedAccount()
        deliver("Plan")
        val user = greenMail.userManager.getUser("alice@example.org")
        greenMail.managers.imapHostManager.deleteMailbox(user, "Archive")
        launch()
        click("Send/receive")
        click("Plan")
        click("Archive", index = 1)
        click("Send/receive")
        click("Settings")
        waitForText("move Archive in Inbox: failed, 1 attempt")
        waitForText("Server folder not found: Archive")
        greenMail.managers.imapHostManager.createMailbox(user, "Archive")
        click("Retry", index = 0)
        waitForText("move Archive in Inbox: pending, 1 attempt")
        click("Mail")
        click("Send/receive")
        click("Settings")
        waitForText("No pending or failed IMAP actions.")
        assertEquals(listOf("Plan"), serverMessages("Archive").map { it.subject })
        waitForText("Deleted messages remembered: 0")
    }

    @Test
    fun diagnosticsButtonsStartTheSystemScreensAndShareTheHealth() {
        seedAccount()
        launch()
        click("Settings")
        waitForText("Android policy: battery optimisation may delay background sync")
        val application = shadowOf(context)
        click("Battery access")
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, application.nextStartedActivity.action)
        click("Battery settings")
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, application.nextStartedActivity.action)
        click("Open download page")
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, application.nextStartedActivity.action)
        click("Share diagnostics")
        val shared = application.nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.contains("alice@example.org: Not synced"))
    }

    @Test
    fun workerNotifiesNewMailOutsideMutedAccountsAndTheTapOpensInbox() {
        val id = seedAccount()
        deliver("Old news")
        com.ralterio.mail.sync.ClearpostSyncWorker.schedule(context)
        runBackgroundWork()
        assertTrue(notifications.isEmpty())
        Thread.sleep(20)
        deliver("Fresh news")
        runBackgroundWork()
        val notification = notifications.single()
        assertEquals("1 new email", notification.extras.getString("android.text"))
        context.getSharedPreferences("clearpost.ui", 0).edit().putStringSet("mutedAccountIds", setOf(id)).commit()
        Thread.sleep(20)
        deliver("Muted news")
        context.getSystemService(NotificationManager::class.java).cancelAll()
        runBackgroundWork()
        assertTrue(notifications.isEmpty())
        assertTrue(ClearpostDatabase(context).latestMessages().any { it.subject == "Muted news" })
        context.getSharedPreferences("clearpost.ui", 0).edit().putBoolean("backgroundSyncEnabled", false).commit()
        runBackgroundWork()
        assertTrue(backgroundWork().none { it.state == WorkInfo.State.ENQUEUED })
        launch(shadowOf(notification.contentIntent).savedIntent)
        waitForText("Fresh news")
        assertEquals("Inbox", model().mutableUi.value.folder)
    }

    @Test
    fun notificationIntentOpensItsFolderAtLaunchAndWhenRunning() {
        val scenario = launch(Intent(context, MainActivity::class.java).putExtra("clearpost.tab", "mail").putExtra("clearpost.folder", "Trash"))
        waitForText("Empty trash")
        click("Settings")
        // A rotation recreates the activity with the same intent: the user stays where they are.
        scenario.recreate()
        assertEquals(com.ralterio.mail.ui.AppTab.Settings, model().mutableUi.value.tab)
        // A tap while the app runs: the singleTop activity gets the intent in onNewIntent.
        val tap = Intent(context, MainActivity::class.java).putExtra("clearpost.tab", "mail").putExtra("clearpost.folder", "Archive")
        scenario.onActivity { MainActivity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }.invoke(it, tap) }
        waitForText("Send/receive")
        assertEquals("Archive", model().mutableUi.value.folder)
    }
}

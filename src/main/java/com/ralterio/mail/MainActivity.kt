/*
 * Sets up the app's single activity: it creates the notification channel, asks for the
 * notification and calendar permissions it lacks, schedules background sync, sends back presses to
 * the view model and then shows the Compose UI. Intents that carry "clearpost.tab" set to "mail"
 * open a mail folder, both when the activity starts fresh and when it is already running.
 */
package com.ralterio.mail

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.window.OnBackInvokedDispatcher
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.ralterio.mail.sync.ClearpostSyncWorker
import com.ralterio.mail.sync.Notifications
import com.ralterio.mail.ui.ClearpostApp
import com.ralterio.mail.ui.ClearpostViewModel

class MainActivity : ComponentActivity() {
    /**
     * Obtained through viewModels(), so the same instance survives configuration changes and the
     * back handlers, the intent handler and the Compose tree all share it.
     */
    private val model: ClearpostViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before anything is scheduled or posted, so the channel exists by the time sync
        // could notify.
        Notifications.ensureChannel(this)
        // The runtime notification permission only exists from Android 13 (TIRAMISU), so older
        // versions skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 42)
        }
        val calendarPermissions = arrayOf(
            Manifest.permission.READ_CALENDAR,
            Manifest.permission.WRITE_CALENDAR
        )
        // The calendar pair is requested together whenever either one is missing, on every
        // onCreate, including recreation.
        if (calendarPermissions.any { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }) {
            ActivityCompat.requestPermissions(this, calendarPermissions, 43)
        }
        // Called on every onCreate, so any duplicate-scheduling rules rest with
        // ClearpostSyncWorker.schedule.
        ClearpostSyncWorker.schedule(this)
        // onNewIntent only covers an activity that already exists, so the launch intent is handled
        // here, once: an activity recreated after a configuration change keeps where the user is.
        if (savedInstanceState == null) handleClearpostIntent(intent)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT
            ) {
                // handleSystemBack returns true when the model consumed the back step; only when
                // it returns false does the activity close.
                if (!model.handleSystemBack()) finish()
            }
        }
        setContent { ClearpostApp(model) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see this one, not the launch intent.
        setIntent(intent)
        handleClearpostIntent(intent)
    }

    @Deprecated("Use OnBackInvokedDispatcher on Android 13+.")
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // Android 12 and older path: the model gets first chance, and otherwise the default
        // behaviour applies.
        if (!model.handleSystemBack()) super.onBackPressed()
    }

    private fun handleClearpostIntent(intent: Intent?) {
        // A null intent or any other tab value is ignored.
        if (intent?.getStringExtra("clearpost.tab") == "mail") {
            // A missing folder extra falls back to "Inbox".
            model.openFromNotification(intent.getStringExtra("clearpost.folder") ?: "Inbox")
        }
    }
}

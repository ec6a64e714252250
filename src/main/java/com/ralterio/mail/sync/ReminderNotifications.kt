/*
 * Posts a calendar reminder with the given title on its own channel. It creates that channel on
 * every call and checks only the general notifications preference, not the sync one. Each reminder
 * gets a time-derived id, so reminders stack rather than replace each other.
 */
package com.ralterio.mail.sync

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat

import com.ralterio.mail.MainActivity
import com.ralterio.mail.R

object ReminderNotifications {
    private const val CHANNEL_ID = "clearpost_calendar"

    fun show(context: Context, title: String) {
        val ui = context.getSharedPreferences("clearpost.ui", Context.MODE_PRIVATE)
        if (!ui.getBoolean("notificationsEnabled", true)) return
        val manager = context.getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists does not reset the user's settings for it, so
            // repeating this on every call is harmless.
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "ClearPost Email calendar", NotificationManager.IMPORTANCE_DEFAULT))
        }
        val intent = Intent(context, MainActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP }
        // Request code 2001 keeps this PendingIntent separate from the one the new-mail
        // notification uses with code 0.
        val pending = PendingIntent.getActivity(context, 2001, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("ClearPost Email reminder")
            .setContentText(title)
            .setContentIntent(pending)
            .setAutoCancel(true)
            .build()
        // Taking the remainder keeps the id non-negative and within Int range, e.g.
        // 3,000,000,000,000 ms gives 2,112,828,788; reminders posted in the same millisecond would
        // share an id.
        manager.notify((System.currentTimeMillis() % Int.MAX_VALUE).toInt(), notification)
    }
}

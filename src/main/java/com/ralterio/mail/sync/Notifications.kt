/*
 * Posts one new-mail notification that opens the app on the Inbox of the mail tab. The post is
 * gated by two UI preferences. On Android O and later, ensureChannel must have run before
 * showNewMail, because the platform drops notifications posted to a channel that does not exist.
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

object Notifications {
    private const val CHANNEL_ID = "clearpost_sync"
    /**
     * A fixed id, so each new-mail notification replaces the previous one instead of stacking.
     */
    private const val NOTIFICATION_ID = 1001

    fun ensureChannel(context: Context) {
        // Notification channels exist only from Android O, so older versions need no setup.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(CHANNEL_ID, "ClearPost Email new mail", NotificationManager.IMPORTANCE_DEFAULT).apply {
            description = "Only notifies when new unread mail arrives."
        }
        manager.createNotificationChannel(channel)
    }

    fun showNewMail(context: Context, unreadCount: Int) {
        val ui = context.getSharedPreferences("clearpost.ui", Context.MODE_PRIVATE)
        // Both preferences default to true when unset, and either one being false suppresses the
        // notification.
        if (!ui.getBoolean("notificationsEnabled", true) || !ui.getBoolean("syncNotificationsEnabled", true)) return
        val manager = context.getSystemService(NotificationManager::class.java)
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("clearpost.tab", "mail")
            putExtra("clearpost.folder", "Inbox")
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras.
        val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // For example, 1 gives "1 new email", while 3 gives "3 new emails" and 0 gives "0 new
        // emails".
        val text = if (unreadCount == 1) "1 new email" else "$unreadCount new emails"
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("ClearPost Email")
            .setContentText(text)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()
        manager.notify(NOTIFICATION_ID, notification)
    }
}

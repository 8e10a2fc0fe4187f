/*
 * Builds and posts one notification about an available update, which opens MainActivity when
 * tapped. Every call reuses one channel ID and one notification ID, so a notice for a later
 * version replaces the earlier one instead of adding another.
 */
package com.dalvitro.evoandroid

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat

/** Posts the "new version available" notification. Best-effort: returns false if the
 *  notification permission is still needed or the notification can't be posted. */
object UpdateNotifier {
    private const val CHANNEL_ID = "update-available"
    private const val NOTIFICATION_ID = 4101

    fun notify(context: Context, version: String): Boolean {
        // Returns false before any channel, intent or notification is created.
        if (needsNotificationPermission(context)) return false
        val manager = context.getSystemService(NotificationManager::class.java) ?: return false
        // Creating a channel that already exists does not reset it, so this can run on every call.
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "새 버전", NotificationManager.IMPORTANCE_DEFAULT),
        )
        // Request code 0 with FLAG_UPDATE_CURRENT means each call updates the same pending intent
        // instead of creating another.
        val open = PendingIntent.getActivity(
            context,
            0,
            Intent(context, MainActivity::class.java).addFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK,
            ),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle("새 버전이 있습니다")
            .setContentText("$version — 설정에서 설치할 수 있습니다")
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        // Any exception thrown by notify is caught and reported as false, so posting never throws
        // to the caller.
        return runCatching { manager.notify(NOTIFICATION_ID, notification) }.isSuccess
    }
}

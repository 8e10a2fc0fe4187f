package com.dalvitro.evoandroid.service.watch

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.dalvitro.evoandroid.MainActivity
import com.dalvitro.evoandroid.transport.Incoming
import com.dalvitro.evoandroid.transport.RemoteConnection

/**
 * Foreground approval watch: runs a [WatchRunner] over the connection built by the factory given
 * to [configure] and shows the waiting-approval count in an ongoing notification. Stops itself
 * when the runner stops.
 */
class ApprovalWatchService : Service() {

    private var runner: WatchRunner? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Started with startForegroundService, so the notification goes up before anything else.
        startForeground(NOTIFICATION_ID, notification(null))
        val connect = factory
        if (connect == null || !WatchSettings.of(this).enabled()) {
            stopSelf(startId)
            return START_NOT_STICKY
        }
        // Every start runs a fresh runner, so a factory re-pointed to another host takes effect.
        runner?.close()
        runner = WatchRunner(
            connectionFactory = connect,
            notifier = Notifier(),
            // A newer start owns the service; only the latest runner may stop it.
            onStop = { stopSelf(startId) },
        ).also { it.start() }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        runner?.close()
        runner = null
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    /** Title and body for [count] waiting approvals; null while the watch is starting. */
    private fun notification(count: Int?): Notification {
        val manager = getSystemService(NotificationManager::class.java)
        // Re-creating an existing channel keeps the user's settings for it.
        manager?.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                getString(R.string.remote_watch_channel_name),
                NotificationManager.IMPORTANCE_LOW,
            ).apply { description = getString(R.string.remote_watch_channel_description) },
        )
        val open = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java).addFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK,
            ),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val title = if (count != null && count > 0) {
            getString(R.string.remote_watch_title_count, count)
        } else {
            getString(R.string.remote_watch_title_idle)
        }
        val body = when {
            count == null -> getString(R.string.remote_watch_body_starting)
            count > 0 -> getString(R.string.remote_watch_body_open)
            else -> getString(R.string.remote_watch_body_none)
        }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(title)
            .setContentText(body)
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }

    /** Puts the runner's count into the foreground notification. */
    private inner class Notifier : WatchNotifier {
        override fun update(count: Int) {
            getSystemService(NotificationManager::class.java)
                ?.notify(NOTIFICATION_ID, notification(count))
        }

        override fun clear() {
            ServiceCompat.stopForeground(this@ApprovalWatchService, ServiceCompat.STOP_FOREGROUND_REMOVE)
        }
    }

    companion object {
        private const val CHANNEL_ID = "approval-watch"
        private const val NOTIFICATION_ID = 4102

        @Volatile
        private var factory: (((Incoming) -> Unit) -> RemoteConnection)? = null

        /** Sets the connection factory the next start uses; null leaves nothing to connect to. */
        fun configure(factory: (((Incoming) -> Unit) -> RemoteConnection)?) {
            this.factory = factory
        }

        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, ApprovalWatchService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, ApprovalWatchService::class.java))
        }
    }
}

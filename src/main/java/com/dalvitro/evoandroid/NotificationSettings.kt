package com.dalvitro.evoandroid

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings

object NotificationSettings {

    /**
     * NEW_TASK lets this start from a context that is not an activity.
     */
    fun notificationSettingsIntent(context: Context): Intent =
        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    fun appDetailsIntent(context: Context): Intent =
        Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:${context.packageName}"),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /** Opens the app's notification settings, falling back to the app details screen. */
    fun open(context: Context): Boolean {
        // startActivity throws if no activity handles the intent, and runCatching turns that into
        // the fallback.
        val opened = runCatching { context.startActivity(notificationSettingsIntent(context)) }
        // Returns false only when neither screen could be opened.
        return opened.isSuccess || runCatching {
            context.startActivity(appDetailsIntent(context))
        }.isSuccess
    }
}

/**
 * True when posting notifications needs the runtime POST_NOTIFICATIONS permission (API 33+) and it
 * has not been granted. Below API 33 notifications need no runtime permission.
 */
fun needsNotificationPermission(context: Context): Boolean =
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED

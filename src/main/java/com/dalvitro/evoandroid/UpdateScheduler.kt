package com.dalvitro.evoandroid

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/** Keeps the periodic auto-download worker enqueued iff the setting is on. Re-enqueueing under
 *  the same unique name keeps the existing schedule, so this is safe to call repeatedly. */
object UpdateScheduler {
    const val WORK_NAME = "update-auto-download"

    fun sync(context: Context, enabled: Boolean) {
        // Any failure, such as WorkManager not being initialised, is swallowed, so sync never
        // throws.
        runCatching {
            val wm = WorkManager.getInstance(context)
            if (!enabled) {
                wm.cancelUniqueWork(WORK_NAME)
                // runCatching is inline, so this returns from sync and skips enqueueing.
                return
            }
            val request = PeriodicWorkRequest.Builder(UpdateDownloadWorker::class.java, 6, TimeUnit.HOURS)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.UNMETERED)
                        .setRequiresCharging(true)
                        .build(),
                )
                .build()
            // KEEP leaves already-enqueued work untouched, so changed interval or constraints
            // apply only after a cancel.
            wm.enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
        }
    }
}

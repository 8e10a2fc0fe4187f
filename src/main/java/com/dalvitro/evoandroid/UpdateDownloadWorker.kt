/*
 * Runs one auto-download pass off the main thread and turns its outcome into a WorkManager result.
 * Each run builds a fresh runner from runnerFactory, which reads the enabled setting, checks for a
 * version newer than BuildConfig.VERSION_CODE and downloads that version into
 * ApkInstaller.downloadDir.
 */
package com.dalvitro.evoandroid

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.dalvitro.evoandroid.security.SharedPreferencesStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UpdateDownloadWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // runAttemptCount is 0 on the first run; the runner counts attempts from 1.
        val outcome = runnerFactory(applicationContext).run(runAttemptCount + 1)
        // Only RETRY makes WorkManager run the work again later; any other outcome is reported as
        // success.
        if (outcome == AutoDownloadRunner.Outcome.RETRY) Result.retry() else Result.success()
    }

    companion object {
        @Volatile
        internal var runnerFactory: (Context) -> AutoDownloadRunner = { context ->
            AutoDownloadRunner(
                { AutoDownloadSettings(SharedPreferencesStore(context)).enabled() },
                { AppUpdateEndpoints.versionClient().check(BuildConfig.VERSION_CODE) },
                { version ->
                    AppUpdateEndpoints.downloader().download(version, ApkInstaller.downloadDir(context))
                },
            )
        }
    }
}

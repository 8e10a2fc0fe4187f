package com.dalvitro.evoandroid

import com.dalvitro.evoandroid.feature.deviceinfo.UpdateCheck
import com.dalvitro.evoandroid.feature.deviceinfo.UpdateDownloader

/**
 * Unattended driver for the [AutoDownload] decision: check, decide, and start the download.
 * No install goes through here.
 */
class AutoDownloadRunner(
    private val enabled: () -> Boolean,
    private val check: () -> UpdateCheck,
    private val download: (String) -> UpdateDownloader.Result,
) {
    /**
     * RETRY asks the caller to run again later; DONE covers success, having nothing to download,
     * and giving up after the last failed attempt.
     */
    enum class Outcome { DONE, RETRY }

    /**
     * One attempt to bring a found update to the device. A failed download asks for a retry
     * until [MAX_ATTEMPTS] is reached.
     */
    fun run(attempt: Int): Outcome {
        // With the switch off or no update there is nothing to do, and doing nothing is not a failure.
        val version = AutoDownload.versionToDownload(check(), enabled()) ?: return Outcome.DONE
        // With MAX_ATTEMPTS 3, a failure on attempt 2 returns RETRY and a failure on attempt 3
        // returns DONE.
        return when (download(version)) {
            is UpdateDownloader.Result.Success -> Outcome.DONE
            is UpdateDownloader.Result.Failure -> if (attempt < MAX_ATTEMPTS) Outcome.RETRY else Outcome.DONE
        }
    }

    companion object {
        const val MAX_ATTEMPTS = 3
    }
}

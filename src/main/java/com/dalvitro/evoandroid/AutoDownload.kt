package com.dalvitro.evoandroid

import com.dalvitro.evoandroid.feature.deviceinfo.UpdateCheck

/**
 * Decides whether a found update should start downloading without a tap. It says *whether*
 * to start the download, not *how*.
 */
object AutoDownload {
    /**
     * `newerVersion` is the slug to hand the downloader, or null when there is nothing to fetch:
     * either no update exists or the user turned automatic downloads off.
     */
    fun versionToDownload(check: UpdateCheck, enabled: Boolean): String? =
        if (enabled) check.newerVersion else null
}

package com.dalvitro.evoandroid

import com.dalvitro.evoandroid.feature.deviceinfo.UpdateCheck

/** Decides whether a discovered newer version should surface a notification. Pure — the
 *  notification permission is checked and the action performed by the caller. */
object UpdateNotice {
    /** What to do for a version to notify about (null when there is none), given whether the
     *  notification permission is still needed and whether it has been asked for. Post directly
     *  when no permission is needed; otherwise ask once, then stay quiet. */
    fun step(
        version: String?,
        needsPermission: Boolean,
        permissionAsked: Boolean,
    ): Step = when {
        // Order matters: no version means NONE whatever the permission state, and once permission
        // was asked this stays NONE, never asking twice.
        version == null -> Step.NONE
        !needsPermission -> Step.POST
        permissionAsked -> Step.NONE
        else -> Step.ASK_PERMISSION
    }

    enum class Step { NONE, POST, ASK_PERMISSION }

    /** The version to notify about, or null when it should stay quiet — no newer version, or
     *  one the user was already notified about. */
    fun versionToNotify(check: UpdateCheck, lastNotified: String?): String? {
        val newer = check.newerVersion ?: return null
        // Returns null when the newer version equals the last notified one. Example: last "1.2",
        // newer "1.2" gives null; newer "1.3" gives "1.3".
        return newer.takeIf { it != lastNotified }
    }
}

package com.dalvitro.evoandroid

import com.dalvitro.evoandroid.security.KeyValueStore

/** Persists which new version has already been notified about (so each is surfaced at most once)
 *  and whether notification permission has been asked for. */
class UpdateNoticeStore(private val store: KeyValueStore) {
    /**
     * A blank stored value counts as never notified.
     */
    fun lastNotified(): String? = store.get(LAST_NOTIFIED)?.takeIf { it.isNotBlank() }

    fun setLastNotified(version: String) = store.put(mapOf(LAST_NOTIFIED to version))

    /**
     * Only the exact string "true" counts; a missing key or any other value means not asked.
     */
    fun permissionAsked(): Boolean = store.get(PERMISSION_ASKED) == "true"

    fun setPermissionAsked() = store.put(mapOf(PERMISSION_ASKED to "true"))

    private companion object {
        const val LAST_NOTIFIED = "update.last_notified"
        const val PERMISSION_ASKED = "update.notify_permission_asked"
    }
}

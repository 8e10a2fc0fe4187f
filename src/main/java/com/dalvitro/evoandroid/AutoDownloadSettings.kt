package com.dalvitro.evoandroid

import com.dalvitro.evoandroid.security.KeyValueStore

/**
 * The user's automatic download switch, persisted through [KeyValueStore].
 *
 * **On by default**: only an explicit switch-off disables it. Installing still needs the
 * user's tap.
 */
class AutoDownloadSettings(private val store: KeyValueStore) {

    /** On when the store holds anything but an explicit switch-off. */
    fun enabled(): Boolean = store.get(KEY) != "false"

    /**
     * Writes "true" or "false", so only a stored "false" reads back as off.
     */
    fun setEnabled(enabled: Boolean) {
        store.put(mapOf(KEY to enabled.toString()))
    }

    private companion object {
        const val KEY = "update.auto_download"
    }
}

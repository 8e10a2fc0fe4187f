package com.dalvitro.evoandroid

import com.dalvitro.evoandroid.security.KeyValueStore

/** User setting: show a notification when a new version is found. On by default. */
class UpdateNotifySettings(private val store: KeyValueStore) {
    /**
     * Anything but the exact string "false", including a missing key, means enabled.
     */
    fun enabled(): Boolean = store.get(KEY) != "false"

    fun setEnabled(enabled: Boolean) {
        store.put(mapOf(KEY to enabled.toString()))
    }

    private companion object {
        const val KEY = "update.notify"
    }
}

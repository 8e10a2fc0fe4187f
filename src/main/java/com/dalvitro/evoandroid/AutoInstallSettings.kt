package com.dalvitro.evoandroid

import com.dalvitro.evoandroid.security.KeyValueStore

/**
 * The automatic install switch and the record of the last auto-installed version.
 *
 * **Off by default**: only an explicit `true` in the store enables it.
 */
class AutoInstallSettings(private val store: KeyValueStore) {

    /** Off unless the store explicitly says `true`. */
    fun enabled(): Boolean = store.get(KEY) == "true"

    /**
     * Writes "true" or "false", matching the exact "true" that enabled() checks.
     */
    fun setEnabled(enabled: Boolean) {
        store.put(mapOf(KEY to enabled.toString()))
    }

    /** The version most recently handed off by auto-install, or null when none is recorded. */
    fun lastAutoInstalled(): String? = store.get(LAST)?.takeIf { it.isNotBlank() }

    /**
     * Saving a blank version makes lastAutoInstalled() report null, as if none were recorded.
     */
    fun setLastAutoInstalled(version: String) {
        store.put(mapOf(LAST to version))
    }

    private companion object {
        const val KEY = "update.auto_install"
        const val LAST = "update.auto_install_last"
    }
}

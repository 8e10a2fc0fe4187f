package com.dalvitro.evoandroid.service.watch

import android.content.Context
import com.dalvitro.evoandroid.security.KeyValueStore
import com.dalvitro.evoandroid.security.SharedPreferencesStore

/**
 * The watch-and-notify toggle, stored as "true"/"false". Default is off.
 */
class WatchSettings(private val store: KeyValueStore) {

    /**
     * A missing key or any value other than "true" reads as off.
     */
    fun enabled(): Boolean = store.get(KEY) == "true"

    fun setEnabled(enabled: Boolean) {
        store.put(mapOf(KEY to enabled.toString()))
    }

    companion object {
        private const val KEY = "watch.enabled"

        @Volatile
        private var shared: WatchSettings? = null

        /** Use the given store for the shared instance. */
        fun configure(store: KeyValueStore) {
            // Replaces any existing shared instance, including one built by of.
            shared = WatchSettings(store)
        }

        /** Shared instance, falling back to a SharedPreferences-backed store. */
        fun of(context: Context): WatchSettings =
            shared ?: WatchSettings(SharedPreferencesStore(context)).also { shared = it }

        /** Drop the shared instance so the next [of] or [configure] replaces it. */
        fun forget() {
            // Existing WatchSettings references keep their store.
            shared = null
        }
    }
}

/*
 * Implements KeyValueStore on a private SharedPreferences file. Each put or remove batch goes
 * through one edit block, which applies it without committing synchronously, so the changes show
 * in memory at once.
 */
package com.dalvitro.evoandroid.security

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

class SharedPreferencesStore(private val prefs: SharedPreferences) : KeyValueStore {

    constructor(context: Context) : this(context.getSharedPreferences(FILE, Context.MODE_PRIVATE))

    override fun get(key: String): String? = prefs.getString(key, null)

    override fun put(values: Map<String, String>) {
        prefs.edit {
            values.forEach { (key, value) -> putString(key, value) }
        }
    }

    override fun remove(keys: Set<String>) {
        prefs.edit {
            keys.forEach { remove(it) }
        }
    }

    private companion object {
        const val FILE = "evo_remote_pairing"
    }
}

/*
 * Keeps KeyValueStore entries in a plain map, locking every read and write on that map so
 * concurrent callers see each put or remove whole.
 */
package com.dalvitro.evoandroid.security

/** In-memory [KeyValueStore]; every access is synchronized on the map. */
internal class InMemoryKeyValueStore : KeyValueStore {
    private val map = mutableMapOf<String, String>()

    override fun get(key: String): String? = synchronized(map) { map[key] }

    override fun put(values: Map<String, String>) {
        synchronized(map) { map.putAll(values) }
    }

    override fun remove(keys: Set<String>) {
        // Keys absent from the map are ignored.
        synchronized(map) { for (key in keys) map.remove(key) }
    }
}

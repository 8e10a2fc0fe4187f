package com.dalvitro.evoandroid.security

/**
 * The slice of storage [EncryptedValueStore] needs.
 */
interface KeyValueStore {
    /**
     * Null when key has no value.
     */
    fun get(key: String): String?

    fun put(values: Map<String, String>)

    fun remove(keys: Set<String>)
}

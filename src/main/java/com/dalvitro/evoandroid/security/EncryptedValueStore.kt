package com.dalvitro.evoandroid.security

/**
 * Decorator storage-encrypting secret values before they reach the inner [KeyValueStore].
 * [secretKeys] is decided by the caller — never inferred from the key content —
 * so a non-secret key can never be accidentally encrypted.
 */
class EncryptedValueStore(
    private val inner: KeyValueStore,
    private val secretKeys: Set<String>,
    private val cipher: SecretCipher,
) : KeyValueStore {
    /**
     * Decrypts run one at a time across all threads using this store.
     */
    private val decryptLock = Any()

    override fun get(key: String): String? {
        val stored = inner.get(key) ?: return null
        if (key !in secretKeys) return stored
        // A secret written before encryption is encrypted on first read and its plaintext
        // returned; if that fails, the entry is dropped and null returned.
        if (!SecretFormat.isEncoded(stored)) return migrateLegacy(key, stored)
        // One retry rules out a transient failure before the secret is discarded.
        return try {
            decryptWithOneRetry(stored, key)
        } catch (_: SecretStorageException) {
            // Still unreadable: drop the entry rather than return anything.
            inner.remove(setOf(key))
            null
        }
    }

    private fun decryptWithOneRetry(
        stored: String,
        key: String,
    ): String =
        synchronized(decryptLock) {
            try {
                cipher.decrypt(stored, key)
            } catch (_: SecretStorageException) {
                cipher.decrypt(stored, key)
            }
        }

    override fun put(values: Map<String, String>) {
        val prepared = LinkedHashMap<String, String>(values.size)
        for ((key, value) in values) {
            // Only keys in secretKeys are encrypted; the rest pass through unchanged, and
            // insertion order is kept.
            prepared[key] = if (key in secretKeys) cipher.encrypt(value, key) else value
        }
        inner.put(prepared)
    }

    override fun remove(keys: Set<String>) = inner.remove(keys)

    /**
     * Encrypts every still-plaintext secret in place; a secret that cannot be encrypted
     * is removed.
     */
    fun migrate() {
        for (key in secretKeys) {
            // Absent secrets are skipped and already encoded ones left alone.
            val stored = inner.get(key) ?: continue
            if (SecretFormat.isEncoded(stored)) continue
            migrateLegacy(key, stored)
        }
    }

    /**
     * A plaintext secret is replaced by its ciphertext and returned; if encryption fails
     * the entry is removed and null is returned.
     */
    private fun migrateLegacy(
        key: String,
        plain: String,
    ): String? =
        try {
            inner.put(mapOf(key to cipher.encrypt(plain, key)))
            // Returns the plaintext already in hand instead of decrypting what was just written.
            plain
        } catch (_: SecretStorageException) {
            inner.remove(setOf(key))
            null
        }
}

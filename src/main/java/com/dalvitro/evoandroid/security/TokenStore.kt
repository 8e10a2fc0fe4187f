/*
 * Stores OIDC tokens under fixed keys in a KeyValueStore. encrypted() wraps the store so only the
 * token strings are encrypted, while the expiry stays plain. save clears everything on a storage
 * failure and returns false.
 */
package com.dalvitro.evoandroid.security

import com.dalvitro.evoandroid.protocol.OidcTokens

class TokenStore(private val store: KeyValueStore) {

    fun hasToken(): Boolean = store.get(ACCESS_TOKEN).isNullOrBlank().not()

    fun hasUsableToken(nowEpochSeconds: Long = System.currentTimeMillis() / 1000): Boolean {
        if (!hasToken()) return false
        // A missing or unparseable expiry counts as usable. Otherwise expiry must be strictly
        // later, so expiresAt 1000 with now 1000 gives false.
        val expiresAt = store.get(EXPIRES_AT)?.toLongOrNull() ?: return true
        return expiresAt > nowEpochSeconds
    }

    fun hasRefreshToken(): Boolean = store.get(REFRESH_TOKEN).isNullOrBlank().not()

    fun load(): OidcTokens? {
        // A blank access token is treated as absent.
        val access = store.get(ACCESS_TOKEN)?.ifBlank { null } ?: return null
        return OidcTokens(
            accessToken = access,
            refreshToken = store.get(REFRESH_TOKEN)?.ifBlank { null },
            expiresAtEpochSeconds = store.get(EXPIRES_AT)?.toLongOrNull(),
            idToken = store.get(ID_TOKEN)?.ifBlank { null },
        )
    }

    fun save(tokens: OidcTokens): Boolean =
        try {
            // A null id token deletes the stored one. A null refresh token or expiry leaves any
            // stored value in place.
            if (tokens.idToken == null) store.remove(setOf(ID_TOKEN))
            store.put(
                buildMap {
                    put(ACCESS_TOKEN, tokens.accessToken)
                    tokens.refreshToken?.let { put(REFRESH_TOKEN, it) }
                    tokens.idToken?.let { put(ID_TOKEN, it) }
                    tokens.expiresAtEpochSeconds?.let { put(EXPIRES_AT, it.toString()) }
                },
            )
            true
        } catch (e: SecretStorageException) {
            // On failure every token key is removed, so no partial set remains.
            clear()
            false
        }

    fun clear() {
        store.remove(setOf(ACCESS_TOKEN, REFRESH_TOKEN, ID_TOKEN, EXPIRES_AT))
    }

    /**
     * Only presence is shown, so token values never reach logs through toString.
     */
    override fun toString(): String = "TokenStore(present=${hasToken()})"

    companion object {
        private const val ACCESS_TOKEN = "oidc.access_token"
        private const val REFRESH_TOKEN = "oidc.refresh_token"
        private const val ID_TOKEN = "oidc.id_token"
        private const val EXPIRES_AT = "oidc.expires_at"

        private val SECRET_KEYS = setOf(ACCESS_TOKEN, REFRESH_TOKEN, ID_TOKEN)

        fun encrypted(store: KeyValueStore, cipher: SecretCipher): TokenStore =
            TokenStore(EncryptedValueStore(store, SECRET_KEYS, cipher).also { it.migrate() })
    }
}

package com.dalvitro.evoandroid.security

import com.dalvitro.evoandroid.protocol.OidcTokens

/** Hands out the current access token, refreshing it when it is about to expire. */
class AccessTokenProvider(
    private val store: TokenStore,
    private val now: () -> Long = { System.currentTimeMillis() / 1000 },
    private val refresh: () -> Boolean = { false },
) {
    /** The access token for the next call, or null when none can be produced. */
    fun current(): String? {
        // No stored tokens means there is nothing to send, so no refresh is attempted.
        val tokens = store.load() ?: return null
        if (!tokens.isExpiring(now())) return tokens.accessToken
        return if (refresh()) {
            // Reloads rather than reusing tokens, so the result is whatever the store holds after
            // a successful refresh.
            store.load()?.accessToken
        } else {
            // Refresh failed: keep using the token only while it has not actually expired.
            tokens.accessToken.takeUnless { tokens.isExpiring(now(), 0L) }
        }
    }

    override fun toString(): String = "AccessTokenProvider(hasToken=${store.hasToken()})"
}

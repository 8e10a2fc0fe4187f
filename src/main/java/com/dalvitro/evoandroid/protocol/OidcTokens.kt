package com.dalvitro.evoandroid.protocol

/**
 * Successful token response. Only presence of secrets is reported in [toString].
 */
data class OidcTokens(
    val accessToken: String,
    val refreshToken: String? = null,
    /** Absolute expiry in epoch seconds. */
    val expiresAtEpochSeconds: Long? = null,
    val idToken: String? = null,
) {
    /** True when the access token is expired or expiring within [skewSeconds]. */
    fun isExpiring(nowEpochSeconds: Long, skewSeconds: Long = 60L): Boolean {
        // Unknown expiry counts as expiring, so callers refresh rather than trust the token
        // indefinitely.
        val exp = expiresAtEpochSeconds ?: return true
        // Example: exp 1000, now 950, skew 60 gives 50 <= 60, so expiring.
        return exp - nowEpochSeconds <= skewSeconds
    }

    override fun toString(): String =
        "OidcTokens(access=${if (accessToken.isBlank()) "none" else "***"}, " +
            "refresh=${if (refreshToken == null) "none" else "***"}, " +
            "idToken=${if (idToken != null) "***" else "none"}, expiresAt=$expiresAtEpochSeconds)"
}

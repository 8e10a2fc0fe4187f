package com.dalvitro.evoandroid.protocol

/**
 * Typed outcome of an OIDC token-endpoint call.
 */
sealed interface TokenResult {
    data class Success(val tokens: OidcTokens) : TokenResult
    /**
     * error is the OAuth error string, or null when the body has none.
     */
    data class Failure(val reason: TokenFailure, val error: String? = null) : TokenResult
}

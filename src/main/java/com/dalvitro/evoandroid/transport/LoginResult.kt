package com.dalvitro.evoandroid.transport

import com.dalvitro.evoandroid.protocol.OidcTokens
import com.dalvitro.evoandroid.protocol.TokenFailure

/** Result of a login attempt. */
sealed interface LoginResult {
    /** Authenticated. */
    data class Success(val tokens: OidcTokens) : LoginResult

    /** Rejected with a token failure reason and an optional error. */
    data class Rejected(val reason: TokenFailure, val error: String?) : LoginResult

    /** Denied with an error. */
    data class Denied(val error: String) : LoginResult

    /** Login could not be performed; [detail] describes why. */
    data class Unavailable(val detail: String) : LoginResult
}

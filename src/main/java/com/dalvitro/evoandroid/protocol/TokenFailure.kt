package com.dalvitro.evoandroid.protocol

/** Why a token request failed. */
enum class TokenFailure {
    /**
     * Declaration order fixes each entry's ordinal and comparison order, so reordering changes
     * both.
     */
    BAD_RESPONSE,
    INVALID_GRANT,
    REJECTED,
    UNAUTHORIZED,
    SERVER,
}

package com.dalvitro.evoandroid.feature.sessions

/** Connection state surfaced as a badge next to the host label. */
enum class ConnectionBadge {
    CONNECTING,
    CONNECTED,
    DISCONNECTED,
    REVOKED,
    AUTH_FAILED,
    PROTOCOL_MISMATCH,
    FINGERPRINT_MISMATCH,
    LOGIN_REQUIRED,
    NOT_APPROVED,
    ACCOUNT_MISMATCH,
    /**
     * This one is left out of needsUserAction, as are the first three.
     */
    REMOTE_UNAVAILABLE,
    ;

    /** True for states the user has to resolve. */
    val needsUserAction: Boolean get() =
        this == REVOKED || this == AUTH_FAILED || this == PROTOCOL_MISMATCH ||
            this == FINGERPRINT_MISMATCH ||
            this == LOGIN_REQUIRED || this == NOT_APPROVED || this == ACCOUNT_MISMATCH
}

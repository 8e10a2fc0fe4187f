/*
 * Reasons a pairing fails; the controller moves to the next address only for its five connection
 * reasons, and labels each one.
 */
package com.dalvitro.evoandroid.feature.pairing

/** 페어링 실패 사유. */
enum class PairingFailure {
    CODE_EXPIRED,
    CODE_USED,
    CODE_UNKNOWN,
    FINGERPRINT_MISMATCH,
    CONNECT_TIMEOUT,
    CONNECT_REFUSED,
    TLS_FAILED,
    CONNECT_FAILED,
    TIMEOUT,
    REJECTED,
    BAD_RESPONSE,
    SERVER_NOT_VERIFIED,
    LOGIN_REQUIRED,
    NOT_APPROVED,
    ACCOUNT_MISMATCH,
    REMOTE_UNAVAILABLE,
}

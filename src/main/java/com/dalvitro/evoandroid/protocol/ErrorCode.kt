package com.dalvitro.evoandroid.protocol

/**
 * Well-known `error` codes. The error body's `code` is carried as a free string, so a code not
 * listed here still decodes.
 */
object ErrorCode {
    /**
     * Compare these against ErrorMessage.code. An unlisted code still decodes, so handlers need a
     * fallback branch.
     */
    const val AUTH_FAILED = "auth_failed"
    const val VERSION_UNSUPPORTED = "version_unsupported"
    const val PAIR_FAILED = "pair_failed"
    const val DEVICE_REVOKED = "device_revoked"
    const val BAD_FRAME = "bad_frame"
    const val REMOTE_UNAVAILABLE = "remote_unavailable"
    const val LOGIN_REQUIRED = "login_required"
    const val ACCOUNT_MISMATCH = "account_mismatch"
    const val NOT_APPROVED = "not_approved"
}

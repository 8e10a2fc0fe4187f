package com.dalvitro.evoandroid.protocol

/**
 * Well-known [Ack.reason] strings.
 */
object AckReason {
    const val SESSION_NOT_FOUND = "session_not_found"
    const val ALREADY_RESOLVED = "already_resolved"
    const val BAD_ANSWER = "bad_answer"
    const val RATE_LIMITED = "rate_limited"
    /** The device was revoked. */
    const val DEVICE_REVOKED = "device_revoked"
    /** The message type is not recognised. */
    const val UNKNOWN_TYPE = "unknown_type"
    /** Inbound envelope could not be read. */
    const val BAD_FRAME = "bad_frame"
    /**
     * The receiver is too busy to handle this one.
     */
    const val BUSY = "busy"
}

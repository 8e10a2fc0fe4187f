/*
 * Groups four constant lowercase reason strings in one object so callers can share them.
 */
package com.dalvitro.evoandroid.protocol

object PairFailReason {
    const val BAD_SIGNATURE = "bad_signature"
    const val CODE_UNKNOWN = "code_unknown"
    const val CODE_EXPIRED = "code_expired"
    const val CODE_USED = "code_used"
}

/*
 * Serializable protocol message reporting which choice answered an approval and who gave it, with
 * derived properties that read the responder string `by` either as the TUI or as a device id.
 */
package com.dalvitro.evoandroid.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Who answered an approval, and what. `by` is "tui" or "device:<id>". */
@Serializable
data class ApprovalResolved(
    @SerialName("approval_id") val approvalId: String,
    val answer: ApprovalChoice,
    val by: String,
) : Message {
    override val type get() = MessageType.APPROVAL_RESOLVED
    val byTui: Boolean get() = by == "tui"
    /**
     * For example, "device:abc" yields "abc", while "device:" with nothing after it, or "tui",
     * yields null.
     */
    val byDeviceId: String?
        get() = by.removePrefix("device:").takeIf { by.startsWith("device:") && it.isNotEmpty() }

    override fun toString(): String =
        "ApprovalResolved(approvalId=$approvalId, answer=$answer, by=$by)"
}

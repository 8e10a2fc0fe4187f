/*
 * Carries the chosen answer for one approval, with the id encoded under the snake_case key
 * approval_id.
 */
package com.dalvitro.evoandroid.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Answer to the approval identified by [approvalId].
 */
@Serializable
data class ApprovalAnswer(
    @SerialName("approval_id") val approvalId: String,
    val answer: ApprovalChoice,
) : Message {
    /**
     * Getter-only with no backing field, so kotlinx.serialization does not encode it.
     */
    override val type: MessageType get() = MessageType.APPROVAL_ANSWER
}

package com.dalvitro.evoandroid.protocol

import kotlinx.serialization.Serializable

/**
 * Acknowledges receipt of an envelope, carrying the same id used in the envelope.
 */
@Serializable
data class Ack(
    val id: String,
    val status: AckStatus,
    /** Free-form short reason; relevant mainly when [status] is [AckStatus.REJECTED]. */
    val reason: String? = null,
) : Message {
    override val type: MessageType get() = MessageType.ACK
}

/*
 * Serializable prompt message that pairs its text with an id, written to JSON as client_msg_id.
 */
package com.dalvitro.evoandroid.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PromptSubmit(
    @SerialName("client_msg_id") val clientMsgId: String,
    val text: String,
) : Message {
    /**
     * A getter with no backing field, so every instance reports PROMPT_SUBMIT.
     */
    override val type: MessageType
        get() = MessageType.PROMPT_SUBMIT
}

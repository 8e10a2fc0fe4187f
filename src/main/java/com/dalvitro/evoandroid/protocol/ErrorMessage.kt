/*
 * Error message body with a required code string and a message that defaults to empty.
 */
package com.dalvitro.evoandroid.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ErrorMessage(
    val code: String,
    val message: String = "",
) : Message {
    override val type: MessageType get() = MessageType.ERROR
}

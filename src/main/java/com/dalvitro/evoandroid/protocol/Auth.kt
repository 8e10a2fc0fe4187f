/*
 * Serializable authentication message that identifies a device by id with a signature and an
 * optional token, reporting its type as MessageType.AUTH.
 */
package com.dalvitro.evoandroid.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Auth(
    @SerialName("device_id") val deviceId: String,
    val sig: String,
    val token: String? = null,
) : Message {
    override val type get() = MessageType.AUTH

    // Never log the signature or token.
    override fun toString(): String = "Auth(deviceId=$deviceId, sig=<redacted>, token=<redacted>)"
}

/*
 * Serializable pairing confirmation message whose device ID is encoded under the `device_id` key.
 */
package com.dalvitro.evoandroid.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Pairing confirmation carrying the assigned [deviceId].
 */
@Serializable
data class Paired(
    @SerialName("device_id") val deviceId: String,
) : Message {
    /**
     * Without a backing field, this property is left out of the encoded form.
     */
    override val type: MessageType get() = MessageType.PAIRED
}

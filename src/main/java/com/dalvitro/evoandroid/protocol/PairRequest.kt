package com.dalvitro.evoandroid.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Pairing request sent by the phone.
 *
 * [token] is optional and omitted from the encoded form when null.
 */
@Serializable
data class PairRequest(
    val code: String,
    @SerialName("device_name") val deviceName: String,
    @SerialName("public_key") val publicKey: String,
    /**
     * Base64 (standard, padded) HMAC-SHA256 proof that this phone knows the one-time
     * [code] — see [PairProof].
     */
    val sig: String,
    val token: String? = null,
) : Message {
    /**
     * A getter with no backing field, so kotlinx.serialization leaves it out of the encoded
     * fields. Every PairRequest reports PAIR.
     */
    override val type: MessageType get() = MessageType.PAIR

    /** Never leak the pairing [code]/[sig]/[token] in logs — they're bearer material. */
    override fun toString() =
        "PairRequest(deviceName=$deviceName, publicKey=$publicKey, code=<redacted>, sig=<redacted>, token=<redacted>)"
}

/*
 * Carries a one-time nonce from the host to the phone. expires_in and pair_proof map from
 * snake_case JSON, and pair_proof is null when the field is omitted.
 */
package com.dalvitro.evoandroid.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** host → phone：连接被接受，给出一次性 nonce。 */
@Serializable
data class Challenge(
    val nonce: String,
    @SerialName("expires_in") val expiresIn: Int,
    /** 可选的 pair proof，缺省为 null。 */
    @SerialName("pair_proof") val pairProof: String? = null,
) : Message {
    override val type get() = MessageType.CHALLENGE
}

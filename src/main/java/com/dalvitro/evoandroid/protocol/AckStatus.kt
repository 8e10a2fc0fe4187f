/*
 * Lists the outcomes an Ack can report, each written on the wire as its lowercase serial name.
 */
package com.dalvitro.evoandroid.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class AckStatus {
    @SerialName("accepted") ACCEPTED,
    /** This id was already processed. */
    @SerialName("duplicate") DUPLICATE,
    @SerialName("rejected") REJECTED,
}

package com.dalvitro.evoandroid.protocol

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * The server's resync message: the host [epoch], the head [seq], and the
 * [frames] and [pending] entries as raw JSON objects (both empty by default).
 */
@Serializable
data class Resync(
    val epoch: String,
    val seq: Long,
    val frames: List<JsonObject> = emptyList(),
    val pending: List<JsonObject> = emptyList(),
) : Message {
    /**
     * With no backing field, kotlinx.serialization does not write this as a field, and it is
     * always RESYNC.
     */
    override val type: MessageType get() = MessageType.RESYNC
}

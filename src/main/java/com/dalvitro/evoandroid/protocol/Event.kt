package com.dalvitro.evoandroid.protocol

import kotlinx.serialization.json.JsonObject

/**
 * The `event` message: an opaque body that is passed through verbatim as its [raw] JSON object
 * rather than decoded into a typed model.
 */
data class Event(val raw: JsonObject) : Message {
    /**
     * Encoding emits raw unchanged as the body, with no typed decode.
     */
    override val type: MessageType get() = MessageType.EVENT
}

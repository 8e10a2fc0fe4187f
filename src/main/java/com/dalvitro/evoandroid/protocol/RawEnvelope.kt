package com.dalvitro.evoandroid.protocol

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Wire envelope: typed header fields plus the message body kept as raw JSON.
 */
@Serializable
internal data class RawEnvelope(
    val v: Int,
    val type: String,
    val sid: String? = null,
    val seq: Long? = null,
    val id: String,
    val ts: String,
    val body: JsonObject = JsonObject(emptyMap()),
)

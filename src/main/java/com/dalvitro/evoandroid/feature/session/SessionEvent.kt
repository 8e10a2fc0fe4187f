package com.dalvitro.evoandroid.feature.session

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Without a payload object the frame itself is read, so fields work at either level.
 */
internal fun JsonObject.payload(): JsonObject = this["payload"] as? JsonObject ?: this

internal fun JsonObject.string(key: String): String? =
    (this[key] as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content

internal fun JsonObject.`long`(key: String): Long? = (this[key] as? JsonPrimitive)?.longOrNull

/**
 * Absent or non-boolean values count as false.
 */
internal fun JsonObject.flag(key: String): Boolean =
    (this[key] as? JsonPrimitive)?.booleanOrNull == true

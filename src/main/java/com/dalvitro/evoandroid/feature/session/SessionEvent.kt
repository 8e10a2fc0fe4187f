/*
 * Declares the typed session events, plus lenient readers for raw JSON event objects. The readers
 * return null or false instead of throwing when a key is missing or holds the wrong JSON type.
 * payload() lets a reader look inside a nested payload object, or at the object itself when there
 * is none.
 */
package com.dalvitro.evoandroid.feature.session

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Returns the nested "payload" object, or the receiver itself when that key is absent or not a
 * JSON object.
 */
internal fun JsonObject.payload(): JsonObject = this["payload"] as? JsonObject ?: this

/**
 * Only string primitives count: a number or boolean under the key yields null, not its text form.
 */
internal fun JsonObject.string(key: String): String? =
    (this[key] as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content

/**
 * Parses the primitive's content, so both 42 and "42" give 42L; a missing key, an object or an
 * array gives null.
 */
internal fun JsonObject.long(key: String): Long? = (this[key] as? JsonPrimitive)?.longOrNull

/**
 * A missing key, JSON null or any value that does not parse as true reads as false.
 */
internal fun JsonObject.flag(key: String): Boolean =
    (this[key] as? JsonPrimitive)?.booleanOrNull == true

/**
 * Typed session events.
 */
sealed interface SessionEvent {
    data class Init(val model: String?, val permissionMode: String?, val cwd: String?) : SessionEvent
    data class Assistant(val text: String) : SessionEvent
    data class Thinking(val text: String) : SessionEvent
    /** Visible output text. */
    data class Output(val text: String) : SessionEvent
    data class User(val text: String) : SessionEvent
    data class Image(val mediaType: String?, val data: String) : SessionEvent
    data class ToolUse(val toolUseId: String, val name: String, val input: JsonObject) : SessionEvent
    data class ToolResult(val toolUseId: String?, val text: String, val isError: Boolean = false) : SessionEvent
    /**
     * Terminal `result` event. All fields except [durationMs] default to null.
     */
    data class Result(
        val durationMs: Long?,
        val subtype: String? = null,
        val terminalReason: String? = null,
        val numTurns: Long? = null,
        val errorKind: String? = null,
        val stopReason: String? = null,
    ) : SessionEvent {
        /**
         * True when `terminalReason` is "interrupted", compared case-insensitively.
         */
        val interrupted: Boolean get() = terminalReason.equals("interrupted", ignoreCase = true)
    }
    /** `/compact` boundary. */
    data class Compact(val trigger: String) : SessionEvent
    /** Goal decision with an optional reason. */
    data class Goal(val decision: String, val reason: String?) : SessionEvent
    /**
     * Status of a subagent task.
     */
    data class Task(
        val taskId: String,
        val subagent: String?,
        val description: String?,
        val status: String?,
        val reason: String?,
    ) : SessionEvent
    data class Notice(val text: String) : SessionEvent
    /**
     * Carries only the event's type, which may be null.
     */
    data class Other(val type: String?) : SessionEvent
    /** Marks a truncated log. */
    data class Truncated(val type: String?) : SessionEvent
    /** Receipt for an earlier request. */
    data class Received(val request: ReceivedRequest) : SessionEvent
}

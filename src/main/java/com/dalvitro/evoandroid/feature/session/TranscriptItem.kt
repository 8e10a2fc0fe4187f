/*
 * Models every kind of entry that a session transcript can hold as one closed set of immutable
 * data classes, each carrying a Long id. Streaming text and reasoning arrive as separate delta
 * variants alongside their complete forms, and tool activity is split into call, output and result
 * variants.
 */
package com.dalvitro.evoandroid.feature.session

import kotlinx.serialization.json.JsonObject

/**
 * Being sealed, a `when` over TranscriptItem can be exhaustive, so adding a variant forces every
 * such `when` to handle it.
 */
sealed interface TranscriptItem {
    /**
     * Every variant overrides this; nothing here checks that ids are unique or ordered.
     */
    val id: Long

    data class User(override val id: Long, val text: String) : TranscriptItem

    data class Assistant(override val id: Long, val text: String) : TranscriptItem

    /** 流式 assistant 文本增量。 */
    data class AssistantDelta(override val id: Long, val text: String) : TranscriptItem

    data class Thinking(override val id: Long, val text: String) : TranscriptItem

    /** 推理文本增量。 */
    data class ThinkingDelta(override val id: Long, val text: String) : TranscriptItem

    /**
     * toolUseId is required here but nullable on ToolOutput and ToolResult, so those can exist
     * without an id to pair with a call.
     */
    data class ToolCall(
        override val id: Long,
        val toolUseId: String,
        val name: String,
        val input: JsonObject,
    ) : TranscriptItem

    data class ToolOutput(
        override val id: Long,
        val toolUseId: String?,
        val text: String,
    ) : TranscriptItem

    data class Output(override val id: Long, val text: String) : TranscriptItem

    /**
     * isError defaults to false, so callers only pass it for failed results.
     */
    data class ToolResult(
        override val id: Long,
        val toolUseId: String?,
        val text: String,
        val isError: Boolean = false,
    ) : TranscriptItem

    /**
     * Only id and durationMs must be passed; every other field defaults to null or false.
     */
    data class Result(
        override val id: Long,
        val durationMs: Long?,
        val subtype: String? = null,
        val interrupted: Boolean = false,
        val numTurns: Long? = null,
        val errorKind: String? = null,
        val stopReason: String? = null,
    ) : TranscriptItem

    data class Init(
        override val id: Long,
        val model: String?,
        val permissionMode: String?,
        val cwd: String?,
    ) : TranscriptItem

    data class Other(
        override val id: Long,
        val type: String?,
    ) : TranscriptItem

    /**
     * 被截断的帧。
     * @property type 已知时的类型；否则为 null。
     */
    data class Truncated(
        override val id: Long,
        val type: String?,
    ) : TranscriptItem

    data class Goal(
        override val id: Long,
        val decision: String,
        val reason: String?,
    ) : TranscriptItem

    data class Image(
        override val id: Long,
        val mediaType: String?,
        val data: String,
    ) : TranscriptItem

    data class Received(
        override val id: Long,
        val request: ReceivedRequest,
    ) : TranscriptItem

    data class Compact(
        override val id: Long,
        val trigger: String,
    ) : TranscriptItem

    data class Task(
        override val id: Long,
        val taskId: String,
        val subagent: String?,
        val description: String?,
        val status: String?,
        val reason: String?,
    ) : TranscriptItem

    data class Notice(
        override val id: Long,
        val text: String,
    ) : TranscriptItem
}

package com.dalvitro.evoandroid.feature.session

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Whether this row is hidden at the current visibility settings (tool/thinking items only). */
fun TranscriptItem.isHidden(hideThinking: Boolean, hideTools: Boolean): Boolean = when (this) {
    is TranscriptItem.Thinking, is TranscriptItem.ThinkingDelta -> hideThinking
    is TranscriptItem.ToolCall, is TranscriptItem.ToolResult,
    is TranscriptItem.ToolOutput, is TranscriptItem.Output -> hideTools
    else -> false
}

/** The string content of [key], or null when it is missing or not a JSON string. */
internal fun JsonObject.stringOrNull(key: String): String? =
    (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

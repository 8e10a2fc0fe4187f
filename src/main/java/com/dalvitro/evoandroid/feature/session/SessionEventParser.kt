/*
 * Turns one JSON envelope into a list of typed session events. parseAll checks the truncated flag
 * first, then prefers the envelope's `blocks` array, and only when that gives nothing falls back
 * to a dispatch on the lower-cased `type` that builds exactly one event. While walking blocks,
 * appendText merges adjacent text of the same kind into one bubble, and appendUserOrAssistantText
 * splits the first text block of a user envelope by origin into plain user text and received
 * cards. parse keeps only the first event, and text and blocksText gather text from several
 * envelope shapes.
 */
package com.dalvitro.evoandroid.feature.session

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Parses raw envelopes into typed [SessionEvent]s. */
object SessionEventParser {
    /** First event of the envelope (for single-event consumers). */
    fun parse(body: JsonObject): SessionEvent = parseAll(body).firstOrNull()
        ?: SessionEvent.Other(body.string("type")?.lowercase())

    /** All events carried by one envelope: its content `blocks` split into one-or-more events. */
    fun parseAll(body: JsonObject): List<SessionEvent> {
        // Checked before anything else, so a truncated envelope yields exactly one Truncated event
        // even when it also carries blocks.
        if (body.flag("truncated")) return listOf(SessionEvent.Truncated(body.string("type")?.lowercase()))
        // Lower-cased so mixed-case types still match the dispatch below; null when the envelope
        // has no type.
        val type = body.string("type")?.lowercase()
        // A non-array `blocks` (null) and an array that produced no events (empty list) both fall
        // through. For example, a user envelope whose only block is an image without data is
        // parsed through text(body) instead.
        blockEvents(body["blocks"], type, body["origin"])?.takeIf { it.isNotEmpty() }?.let { return it }
        // In this path tool_use_id is tried before id, the reverse of the order used for tool_use
        // blocks.
        val event = when (type) {
            "system/init" -> initEvent(body)
            "tool_use", "tool_call" -> SessionEvent.ToolUse(
                body.string("tool_use_id") ?: body.string("id") ?: body.string("uuid") ?: "",
                body.string("name") ?: body.string("tool") ?: "tool",
                (body["input"] as? JsonObject) ?: JsonObject(emptyMap()),
            )
            "tool_result" -> SessionEvent.ToolResult(
                body.string("tool_use_id") ?: body.string("id"), text(body) ?: "", body.flag("is_error"))
            "result" -> resultEvent(body)
            "notice" -> SessionEvent.Notice(text(body) ?: "")
            "goal" -> SessionEvent.Goal(
                body.payload().string("decision") ?: body.payload().string("action") ?: "",
                body.payload().string("reason"))
            "compact" -> SessionEvent.Compact(compactTrigger(body))
            "output" -> SessionEvent.Output(text(body) ?: "")
            "task_started", "task_updated" -> taskEvent(
                body, if (type == "task_updated") body.payload().string("status") ?: "" else null)
            "user" -> SessionEvent.User(text(body) ?: "")
            "assistant" -> SessionEvent.Assistant(text(body) ?: "")
            "thinking" -> SessionEvent.Thinking(text(body) ?: "")
            else -> SessionEvent.Other(type)
        }
        // Every branch, including a missing type that lands in Other(null), yields exactly one
        // event.
        return listOf(event)
    }

    /** Events from a `blocks` array; null when it isn't an array. */
    private fun blockEvents(
        raw: JsonElement?,
        type: String?,
        origin: JsonElement? = null,
    ): List<SessionEvent>? {
        // Returns null for a missing or non-array element so the caller can tell "no blocks" apart
        // from "blocks with no usable content".
        val blocks = raw as? JsonArray ?: return null
        return buildList<SessionEvent> {
            // The index counts every raw element, skipped ones included. If element 0 is not an
            // object or is an image, no later text block counts as the first block.
            blocks.forEachIndexed { index, element ->
                val block = element as? JsonObject ?: return@forEachIndexed
                // Empty text counts as absent: text and thinking blocks with "" add nothing, and
                // tool_result then falls back to its `content`.
                val t = block.string("text")?.takeIf { it.isNotEmpty() }
                // Block types not listed here are dropped without an event.
                when (block.string("type")?.lowercase()) {
                    "text" -> t?.let { appendUserOrAssistantText(it, type, index == 0, origin) }
                    "thinking" -> t?.let { appendText(SessionEvent.Thinking(it)) }
                    "tool_use", "tool_call" -> add(SessionEvent.ToolUse(
                        block.string("id") ?: block.string("tool_use_id") ?: "",
                        block.string("name") ?: block.string("tool") ?: "tool",
                        (block["input"] as? JsonObject) ?: JsonObject(emptyMap())))
                    "tool_result" -> add(SessionEvent.ToolResult(
                        block.string("tool_use_id"), t ?: blocksText(block["content"]) ?: "",
                        block.flag("is_error")))
                    "image" -> block.string("data")?.takeIf { it.isNotEmpty() }?.let { data ->
                        add(SessionEvent.Image(block.string("media_type"), data))
                    }
                }
            }
        }
    }

    /**
     * `type` is the envelope type, not the block type. Any value other than "user", null included,
     * produces Assistant text.
     */
    private fun MutableList<SessionEvent>.appendUserOrAssistantText(
        text: String,
        type: String?,
        firstBlock: Boolean,
        origin: JsonElement?,
    ) {
        // Origin splitting applies only to the first block of a user envelope. A null result from
        // splitByOrigin means the text is handled as a single plain piece.
        val pieces = if (type == "user" && firstBlock) splitByOrigin(text, origin) else null
        if (pieces == null) {
            appendText(if (type == "user") SessionEvent.User(text) else SessionEvent.Assistant(text))
            return
        }
        // List size is recorded so the code can detect when the split pieces contributed nothing.
        val before = size
        pieces.forEach { piece ->
            when (piece) {
                is OriginPiece.Plain -> if (piece.text.isNotBlank()) {
                    // Pieces are trimmed and go through appendText, so consecutive plain pieces
                    // merge. A Card between them breaks the merge: "a", card, "b" gives User,
                    // Received, User.
                    appendText(SessionEvent.User(piece.text.trim()))
                }
                is OriginPiece.Card -> add(SessionEvent.Received(piece.request))
            }
        }
        // When every piece was blank, Other("user") is added so the block still leaves an event.
        if (size == before) add(SessionEvent.Other(type))
    }

    /** Coalesce adjacent blocks of one message into one chat bubble. */
    private fun MutableList<SessionEvent>.appendText(event: SessionEvent) {
        // Only the same kind merges, and concatenation adds no separator: Assistant("Hel") then
        // Assistant("lo") becomes Assistant("Hello"). Any other event in between, such as a
        // ToolUse, starts a new bubble.
        when {
            lastOrNull() is SessionEvent.User && event is SessionEvent.User -> {
                this[lastIndex] = SessionEvent.User((last() as SessionEvent.User).text + event.text)
            }
            lastOrNull() is SessionEvent.Assistant && event is SessionEvent.Assistant -> {
                this[lastIndex] = SessionEvent.Assistant((last() as SessionEvent.Assistant).text + event.text)
            }
            lastOrNull() is SessionEvent.Thinking && event is SessionEvent.Thinking -> {
                this[lastIndex] = SessionEvent.Thinking((last() as SessionEvent.Thinking).text + event.text)
            }
            else -> add(event)
        }
    }

    private fun resultEvent(body: JsonObject): SessionEvent.Result {
        // A nested `result` object wins per field. Each field it lacks falls back to the top level
        // on its own, and a non-object `result` makes every field top-level.
        val inner = body["result"] as? JsonObject
        return SessionEvent.Result(
            durationMs = inner?.long("duration_ms") ?: body.long("duration_ms"),
            subtype = inner?.string("subtype") ?: body.string("subtype"),
            terminalReason = inner?.string("terminal_reason") ?: body.string("terminal_reason"),
            numTurns = inner?.long("num_turns") ?: body.long("num_turns"),
            errorKind = (inner?.string("error_kind") ?: body.string("error_kind"))?.ifBlank { null },
            stopReason = (inner?.string("stop_reason") ?: body.string("stop_reason"))?.ifBlank { null },
        )
    }

    /** `type=task_started|task_updated`, payload `{task_id, subagent?, description?, status?, reason?}`. */
    private fun taskEvent(body: JsonObject, status: String?): SessionEvent {
        val payload = body.payload()
        // A missing or empty task_id turns the event into Other with the envelope type instead of
        // a Task.
        val taskId = payload.string("task_id")?.takeIf { it.isNotEmpty() }
            ?: return SessionEvent.Other(body.string("type")?.lowercase())
        return SessionEvent.Task(
            taskId = taskId,
            subagent = payload.string("subagent"),
            description = payload.string("description"),
            status = status,
            reason = payload.string("reason"),
        )
    }

    /** `type=system/init`, payload `{model, permission_mode, cwd}` (also top-level). */
    private fun initEvent(body: JsonObject): SessionEvent.Init {
        // Same per-field fallback as resultEvent: the nested `init` object first, then the
        // top-level key.
        val inner = body["init"] as? JsonObject
        return SessionEvent.Init(
            model = inner?.string("model") ?: body.string("model"),
            permissionMode = (inner?.string("permission_mode") ?: body.string("permission_mode"))?.ifBlank { null },
            cwd = inner?.string("cwd") ?: body.string("cwd"),
        )
    }

    /** `trigger` is `auto` (default) or `overflow` (any case); anything else→auto. */
    private fun compactTrigger(body: JsonObject): String =
        when {
            ((body["compact"] as? JsonObject)?.string("trigger") ?: body.string("trigger"))
                .equals("overflow", ignoreCase = true) -> "overflow"
            else -> "auto"
        }

    /**
     * Best-effort text: top-level `text`, the `blocks`
     * (`[{type:"text",text},…]`), legacy array `content`, then `message.content`.
     */
    fun text(body: JsonObject): String? =
        body.string("text")?.takeIf { it.isNotEmpty() }
            ?: blocksText(body["blocks"])?.takeIf { it.isNotEmpty() }
            ?: blocksText(body["content"])?.takeIf { it.isNotEmpty() }
            ?: (body["message"] as? JsonObject)
                ?.let { blocksText(it["content"]) }
                ?.takeIf { it.isNotEmpty() }

    /** Text blocks (or a bare string element) concatenated; non-text blocks (tool_use, …) skipped. Null when empty. */
    private fun blocksText(element: JsonElement?): String? = when (element) {
        is JsonPrimitive -> element.takeIf { it.isString }?.content
        is JsonArray -> {
            // An object block without a type is treated as text. A text block lacking `text` is
            // dropped by mapNotNull. The type is compared exactly, without lower-casing, and bare
            // string elements are included.
            val parts = element.mapNotNull { block ->
                when (block) {
                    is JsonPrimitive -> block.takeIf { it.isString }?.content
                    is JsonObject -> block.string("type")
                        .let { it ?: "text" }
                        .takeIf { it == "text" }
                        ?.let { block.string("text") }
                    else -> null
                }
            }.joinToString("")
            // An empty join becomes null, so an array holding only tool_use blocks yields null and
            // text() moves on to its next source.
            parts.takeIf { it.isNotEmpty() }
        }
        else -> null
    }
}

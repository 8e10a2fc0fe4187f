package com.dalvitro.evoandroid.feature.session

import com.dalvitro.evoandroid.protocol.DecodeResult
import com.dalvitro.evoandroid.protocol.Delta
import com.dalvitro.evoandroid.protocol.DeltaKind
import com.dalvitro.evoandroid.protocol.Direction
import com.dalvitro.evoandroid.protocol.EnvelopeCodec
import com.dalvitro.evoandroid.protocol.Event
import com.dalvitro.evoandroid.protocol.Resync
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Conversation transcript — a pure, immutable reduction of host events.
 *
 * This unit consumes host `Event`s and `Delta`s and maps the host's native
 * session-event vocabulary to UI line types.
 *
 * **Why sessionized events are merged rather than appended.** The host emits
 * *two* kinds of items for the same content: token-level [Delta] chunks
 * (text, thinking, tool output) **and** a canonical *settled* item per content
 * block (assistant text, thinking, tool result). Appending the settled item
 * verbatim would duplicate the delta-accumulated turn; instead a settled item
 * REPLACES the pending delta accumulation for the same content (the deltas
 * were only ever a live preview of it). Non-content lifecycle events (init,
 * result, …) have no delta form and are appended once.
 *
 * Dedup is offset-free: a re-delivered event id is skipped before applying.
 * The reducer is pure — given the same sequence it yields the same items.
 */
data class Transcript(
    val epoch: String? = null,
    val items: List<TranscriptItem> = emptyList(),
    /** Next stable id handed to a newly appended item. */
    private val nextId: Long = 1L,
    /** Host event ids already applied — the idempotency set. */
    private val seen: Set<String> = emptySet(),
) {
    /** The items the conversation view renders, in order. */
    val visible: List<TranscriptItem> get() = items

    // ====== event reduction ======

    /**
     * Apply one host event [raw] identified by [uuid] (or, when absent, by its
     * own `uuid`/`id` field), returning the successor. Skips an already-seen
     * id. Pure: does not mutate `this`.
     */
    fun event(raw: JsonObject, uuid: String? = null): Transcript {
        // An explicit uuid wins over the line's own `uuid`, which wins over `id`. With no key at
        // all, the event is applied every time it arrives.
        val key = uuid ?: raw.stringOrNull("uuid") ?: raw.stringOrNull("id")
        if (key != null && key in seen) return this // per-id dedup
        val next = if (key != null) seen + key else seen
        // parseAndAppend returns a copy that still carries the old seen set, so this copy must
        // come after it. The key is recorded even when the line yields no items.
        return parseAndAppend(raw).copy(seen = next)
    }

    // Parse the host line into typed, sessionized events, then merge. One host
    // line can carry several content blocks, each its own line.
    private fun parseAndAppend(raw: JsonObject): Transcript =
        SessionEventParser.parseAll(raw).fold(this) { acc, e ->
            acc.appendEvent(e)
        }

    // ====== core: stable-id append / stream-delta merge ======

    /** Append a sessionized [e]. */
    private fun appendEvent(e: SessionEvent): Transcript = when (e) {
        is SessionEvent.User -> append(TranscriptItem.User(id = 0L, text = e.text))
        is SessionEvent.Received -> append(TranscriptItem.Received(id = 0L, request = e.request))
        // Settled item REPLACES the pending delta accumulation for this content.
        is SessionEvent.Assistant -> replacePending(TranscriptItem.Assistant(id = 0L, text = e.text))
        is SessionEvent.Thinking -> replacePending(TranscriptItem.Thinking(id = 0L, text = e.text))
        is SessionEvent.ToolUse -> append(TranscriptItem.ToolCall(id = 0L, toolUseId = e.toolUseId, name = e.name, input = e.input))
        is SessionEvent.ToolResult -> replaceToolOutput(e.toolUseId, TranscriptItem.ToolResult(id = 0L, toolUseId = e.toolUseId, text = e.text, isError = e.isError))
        is SessionEvent.Init -> append(TranscriptItem.Init(id = 0L, model = e.model, permissionMode = e.permissionMode, cwd = e.cwd))
        is SessionEvent.Compact -> append(TranscriptItem.Compact(id = 0L, trigger = e.trigger))
        is SessionEvent.Result -> append(
            TranscriptItem.Result(
                id = 0L,
                durationMs = e.durationMs,
                subtype = e.subtype,
                interrupted = e.interrupted,
                numTurns = e.numTurns,
                errorKind = e.errorKind,
                stopReason = e.stopReason,
            ),
        )
        // Truncation notice from the host.
        is SessionEvent.Truncated -> append(TranscriptItem.Truncated(id = 0L, type = e.type))
        // Goal evaluator verdict — a compact, deliberate line.
        is SessionEvent.Goal -> append(
            TranscriptItem.Goal(id = 0L, decision = e.decision, reason = e.reason),
        )
        // Subagent task lifecycle — a compact, deliberate line.
        is SessionEvent.Task -> append(
            TranscriptItem.Task(id = 0L, taskId = e.taskId, subagent = e.subagent, description = e.description, status = e.status, reason = e.reason),
        )
        // Plain content rows.
        is SessionEvent.Notice -> append(TranscriptItem.Notice(id = 0L, text = e.text))
        is SessionEvent.Output -> append(TranscriptItem.Output(id = 0L, text = e.text))
        is SessionEvent.Image -> append(TranscriptItem.Image(id = 0L, mediaType = e.mediaType, data = e.data))
        // Never drop a host event silently.
        is SessionEvent.Other -> append(TranscriptItem.Other(id = 0L, type = e.type))
    }

    /**
     * Apply one streaming [delta]: text and thinking extend the trailing
     * accumulation of the same kind, tool output extends the open output of
     * its tool. Empty chunks are ignored.
     */
    fun delta(delta: Delta): Transcript {
        // An empty chunk would otherwise create an empty delta row, or break a run that has just
        // started.
        if (delta.text.isEmpty()) return this
        return when (delta.kind) {
            DeltaKind.TEXT -> appendOrExtendTail(
                { it is TranscriptItem.AssistantDelta },
                { (it as TranscriptItem.AssistantDelta).copy(text = it.text + delta.text) },
                { TranscriptItem.AssistantDelta(id = 0L, text = delta.text) },
            )
            DeltaKind.THINKING -> appendOrExtendTail(
                { it is TranscriptItem.ThinkingDelta },
                { (it as TranscriptItem.ThinkingDelta).copy(text = it.text + delta.text) },
                { TranscriptItem.ThinkingDelta(id = 0L, text = delta.text) },
            )
            DeltaKind.TOOL_OUTPUT -> appendOrExtendToolOutput(delta.toolUseId, delta.text)
        }
    }

    /**
     * A settled canonical item replaces the streaming accumulation for the
     * same content (`Assistant` ← `AssistantDelta`, `Thinking` ←
     * `ThinkingDelta`), taking over the id of the last pending item. If there
     * is no pending accumulation it is appended.
     */
    private fun replacePending(item: TranscriptItem): Transcript {
        // Items of any other type match nothing, so they are always appended with a fresh id.
        val pending: (TranscriptItem) -> Boolean = when (item) {
            is TranscriptItem.Assistant -> { i -> i is TranscriptItem.AssistantDelta }
            is TranscriptItem.Thinking -> { i -> i is TranscriptItem.ThinkingDelta }
            else -> { _ -> false }
        }
        // The settled item takes the id of the newest pending delta, so a view keyed by id sees
        // that row change in place instead of a new row appearing.
        val replaced = items.lastOrNull(pending)
        // Every pending delta of that kind is dropped, not only the last run, and the settled item
        // goes to the end of the list rather than into the delta's old position. For example,
        // [AssistantDelta#1, ToolCall#2, AssistantDelta#3] followed by a settled Assistant gives
        // [ToolCall#2, Assistant#3].
        val kept = items.filterNot(pending)
        return settle(kept, item, replaced)
    }

    /**
     * Extend the trailing matching streaming accumulation, or start a new one.
     * Deltas are the token-level *preview* of a content block; runs only match
     * contiguous same-kind text (a canonical item in between breaks the run).
     */
    private fun appendOrExtendTail(
        match: (TranscriptItem) -> Boolean,
        extend: (TranscriptItem) -> TranscriptItem,
        create: () -> TranscriptItem,
    ): Transcript {
        val last = items.lastOrNull()
        return if (last != null && match(last)) {
            // Only the last item is checked, so any other item in between starts a new
            // accumulation. The list is copied before being changed, which keeps `this` untouched.
            copy(items = items.toMutableList().also { it[it.lastIndex] = extend(last) })
        } else {
            append(create())
        }
    }

    // ====== resync reduction ======

    /**
     * Rebuild a transcript from a `resync` replay and adopt its new epoch.
     * Each replayed frame's inner `message` is routed through the *same* pure
     * [event]/[delta] reduction, so replay reconstructs the conversation the
     * way live transport would have: token `Delta` streams merge into the
     * owning turn, settled/lifecycle `Event`s land once each, and [event]'s
     * dedup discards any duplicated `Event`.
     */
    fun resync(resync: Resync): Transcript {
        // Reduce ONLY the replay window onto a fresh baseline carrying the new
        // epoch — `this`'s pending/seen state is discarded.
        var acc = Transcript(epoch = resync.epoch)
        for (frameJson in resync.frames) {
            val frame = EnvelopeCodec.decodeElement(frameJson, Direction.HOST_TO_DEVICE)
            // Frames that fail to decode, or that carry no message, are skipped without stopping
            // the replay.
            val message = (frame as? DecodeResult.Success)?.frame?.message ?: continue
            // During replay the envelope's frame id is the dedup key, so it takes priority over
            // any id inside the raw event.
            acc = when (message) {
                is Event -> acc.event(message.raw, (frame as DecodeResult.Success).frame.id)
                is Delta -> acc.delta(message)
                else -> acc
            }
        }
        // The result carries only the replay's items, ids and seen keys, plus the new epoch.
        return acc
    }

    /**
     * Adopt a (possibly new) session epoch, discarding the prior items on an
     * epoch change. Carried-forward frames are NOT reduced here — that is
     * [resync]'s job.
     */
    fun withEpoch(sessionEpoch: String): Transcript =
        if (epoch != null && epoch != sessionEpoch) {
            // When the epoch was null, or is the same, the items are kept; only a real change to a
            // different epoch clears them, along with nextId and seen.
            Transcript(epoch = sessionEpoch) // new epoch → empty
        } else {
            copy(epoch = sessionEpoch)
        }

    /** Hook run when a gap is detected while resuming; leaves the transcript unchanged. */
    fun onGapDuringResume(): Transcript = this

    /**
     * Every path that creates a new row goes through here or through settle, so ids only ever
     * increase from 1.
     */
    private fun append(item: TranscriptItem): Transcript {
        // Stable, never-toggling id.
        val withId = item.withId(nextId)
        return copy(
            items = items + withId,
            nextId = nextId + 1,
        )
    }

    private fun replaceToolOutput(toolUseId: String?, item: TranscriptItem): Transcript {
        // Merge: drop the accumulating tool output for the same tool id, keep its id.
        val replaced = items.lastOrNull {
            // Here null only matches null, because sameTool is plain equality. A result with no
            // toolUseId therefore replaces only outputs that also have none.
            it is TranscriptItem.ToolOutput && sameTool(it.toolUseId, toolUseId)
        }
        val kept = items.filterNot {
            it is TranscriptItem.ToolOutput && sameTool(it.toolUseId, toolUseId)
        }
        return settle(kept, item, replaced)
    }

    /** Append [item] to [kept], reusing the id of [replaced] or taking a fresh one. */
    private fun settle(kept: List<TranscriptItem>, item: TranscriptItem, replaced: TranscriptItem?): Transcript {
        if (replaced == null) {
            // Without a pending accumulation the settled item is appended like any other item and
            // consumes a fresh id.
            return copy(items = kept + item.withId(nextId), nextId = nextId + 1)
        }
        // Reusing an id leaves nextId untouched, so ids never go backwards or collide.
        return copy(items = kept + item.withId(replaced.id))
    }

    private fun appendOrExtendToolOutput(toolUseId: String?, text: String): Transcript {
        val idx = items.indexOfLast {
            // A null toolUseId on the delta matches the latest ToolOutput of any tool. Unlike text
            // deltas, the search covers the whole list, so output keeps merging into its tool even
            // after other items are appended.
            it is TranscriptItem.ToolOutput && (toolUseId == null || it.toolUseId == toolUseId)
        }
        if (idx < 0) {
            // no open accumulation
            return append(TranscriptItem.ToolOutput(id = 0L, toolUseId = toolUseId, text = text))
        }
        // The cast always holds, because idx came from an `is ToolOutput` match.
        val old = items[idx] as TranscriptItem.ToolOutput
        val merged = old.copy(text = old.text + text)
        return copy(items = items.toMutableList().also { it[idx] = merged })
    }

    private fun sameTool(a: String?, b: String?): Boolean = a == b

    /** Assign a stable id that never renumbers. */
    private fun TranscriptItem.withId(id: Long): TranscriptItem = when (this) {
        is TranscriptItem.User -> copy(id = id)
        is TranscriptItem.Received -> copy(id = id)
        is TranscriptItem.Assistant -> copy(id = id)
        is TranscriptItem.Thinking -> copy(id = id)
        is TranscriptItem.AssistantDelta -> copy(id = id)
        is TranscriptItem.ThinkingDelta -> copy(id = id)
        is TranscriptItem.ToolCall -> copy(id = id)
        is TranscriptItem.ToolOutput -> copy(id = id)
        is TranscriptItem.ToolResult -> copy(id = id)
        is TranscriptItem.Result -> copy(id = id)
        is TranscriptItem.Compact -> copy(id = id)
        is TranscriptItem.Init -> copy(id = id)
        is TranscriptItem.Truncated -> copy(id = id)
        is TranscriptItem.Goal -> copy(id = id)
        is TranscriptItem.Task -> copy(id = id)
        is TranscriptItem.Notice -> copy(id = id)
        is TranscriptItem.Output -> copy(id = id)
        is TranscriptItem.Image -> copy(id = id)
        is TranscriptItem.Other -> copy(id = id)
    }
}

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

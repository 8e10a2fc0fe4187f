package com.dalvitro.evoandroid.feature.session

import android.content.res.Resources
import com.dalvitro.evoandroid.protocol.Status
import java.time.Instant

/**
 * What the session is doing **right now**.
 *
 * @property runStartedAtMillis when the current run began (epoch millis). Null
 *   when no stamp is available (or the phase was estimated) — the elapsed
 *   timer simply isn't shown then.
 * @property fromHost true when [label] came from the host; false when estimated
 *   client-side from the transcript.
 */
data class Progress(
    val label: UiText,
    val detail: String? = null,
    val runStartedAtMillis: Long? = null,
    val fromHost: Boolean = false,
)

/** Explicit "nothing is happening" from a host that knows the difference between
 *  idle and unknown. Must short-circuit the transcript fallback below, which
 *  would otherwise light the bar up again from this very run's tool results. */
private val IDLE = Progress(UiText.Raw(""))

/**
 * What the session is doing right now, or `null` when there is nothing to show.
 *
 * Prefers the host's own [Status] over the transcript-based estimate from
 * [activity].
 */
fun SessionState.progress(): Progress? {
    // A stale host status or transcript from a disconnected or gone session must not show, so this
    // check runs before either source is read.
    if (gone || !connected) return null
    hostStatus?.toProgress()?.let { fromHost ->
        // Host said idle: show nothing rather than reaching for the transcript,
        // for the reason spelled out on [IDLE].
        if (fromHost === IDLE) return null
        return fromHost
    }
    return estimatedProgress()
}

/** `null` when the host sent a phase this build does not know — drop back to the
 *  transcript rather than showing a stale or wrong label. */
private fun Status.toProgress(): Progress? {
    // Parsed once for every phase. An unparsable stamp yields null, which hides only the timer.
    val since = runStartedAt?.let(::parseMillis)
    return when (phase) {
        "idle" -> IDLE
        "waiting_model" -> hostProgress(since, UiText.Res(R.string.remote_session_activity_waiting))
        "thinking" -> hostProgress(since, UiText.Res(R.string.remote_session_activity_thinking))
        "writing" -> hostProgress(since, UiText.Res(R.string.remote_session_activity_answering))
        "compacting" -> hostProgress(since, UiText.Res(R.string.remote_session_progress_compacting))
        "interrupting" -> hostProgress(since, UiText.Res(R.string.remote_session_progress_interrupting))
        "awaiting_approval" ->
            hostProgress(since, UiText.Res(R.string.remote_session_progress_awaitingApproval))
        "retrying" -> hostProgress(
            since,
            retry?.takeIf { it.max > 0 }
                ?.let { UiText.Res(R.string.remote_session_progress_retryingN, listOf(it.attempt, it.max)) }
                ?: UiText.Res(R.string.remote_session_progress_retrying),
        )
        "tool" -> hostProgress(
            since,
            toolName?.takeIf { it.isNotBlank() }
                ?.let { UiText.Res(R.string.remote_session_progress_toolNamed, listOf(it)) }
                ?: UiText.Res(R.string.remote_session_activity_tool),
            detail = inputSummary?.takeIf { it.isNotBlank() },
        )
        else -> null
    }
}

private fun hostProgress(since: Long?, label: UiText, detail: String? = null): Progress =
    Progress(label = label, detail = detail, runStartedAtMillis = since, fromHost = true)

private fun SessionState.estimatedProgress(): Progress? {
    val act = activity()
    // Open approvals take precedence over whatever else is going on.
    if (approvals.open.isNotEmpty() && (running || act != null)) {
        return Progress(UiText.Res(R.string.remote_session_progress_awaitingApproval))
    }
    if (act == null) return null
    // A named tool is more informative than the generic "using a tool".
    if (act == Activity.TOOL) {
        runningToolName()?.let { name ->
            return Progress(UiText.Res(R.string.remote_session_progress_toolNamed, listOf(name)))
        }
    }
    return Progress(UiText.Res(act.labelRes))
}

/** Name of the tool call that has no result yet, or null. */
private fun SessionState.runningToolName(): String? {
    // Results without an id are dropped. A call whose own id is null is never in this set, so it
    // always counts as unanswered.
    val answered = items.filterIsInstance<TranscriptItem.ToolResult>()
        .mapNotNull { it.toolUseId }.toSet()
    // The most recent unanswered call wins. A blank name gives null, so the generic tool label is
    // used.
    return items.filterIsInstance<TranscriptItem.ToolCall>()
        .lastOrNull { it.toolUseId !in answered }?.name?.takeIf { it.isNotBlank() }
}

/**
 * Parses the host's `run_started_at` (ISO-8601 instant), or null on anything
 * unparsable — a bad stamp must cost an elapsed timer, never the progress line.
 */
private fun parseMillis(rfc3339: String): Long? =
    runCatching { Instant.parse(rfc3339).toEpochMilli() }.getOrNull()

/**
 * Renders an elapsed duration as hours and minutes, minutes and seconds, or
 * seconds alone. Seconds drop out once the run reaches an hour.
 */
fun formatElapsed(res: Resources, millis: Long): String {
    // Negative durations clamp to zero. For example, 3,725,000 ms gives 3725 s, shown as 1 h 02 m,
    // and 125,000 ms shows as 2 m 05 s.
    val total = millis.coerceAtLeast(0L) / 1000
    val hours = total / 3600
    val minutes = (total % 3600) / 60
    val seconds = total % 60
    return when {
        hours > 0 -> res.getString(
            R.string.remote_session_elapsed_hm,
            hours,
            minutes.toString().padStart(2, '0'),
        )
        minutes > 0 -> res.getString(
            R.string.remote_session_elapsed_ms,
            minutes,
            seconds.toString().padStart(2, '0'),
        )
        else -> res.getString(R.string.remote_session_elapsed_s, seconds)
    }
}

package com.dalvitro.evoandroid.feature.session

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

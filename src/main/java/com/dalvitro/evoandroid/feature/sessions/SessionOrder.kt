package com.dalvitro.evoandroid.feature.sessions

import com.dalvitro.evoandroid.protocol.SessionInfo

import java.time.Instant
import java.time.OffsetDateTime

/**
 * The canonical ordering for the sessions list.
 *
 * Composite: running first → most recent activity → cwd/title name.
 */
object SessionOrder {
    /**
     * Booleans order false before true, so descending puts running sessions first.
     */
    private val RUNNING_FIRST = compareByDescending<SessionInfo> { it.running }
    private val NEWEST_FIRST = compareByDescending<SessionInfo> { activityOf(it) }
    /**
     * cwd and sid break ties, so sessions with equal titles still sort in a fixed order.
     */
    private val BY_NAME = compareBy<SessionInfo>({ it.title ?: it.cwd }, { it.cwd }, { it.sid })

    private val ORDER: Comparator<SessionInfo> = RUNNING_FIRST.then(NEWEST_FIRST).then(BY_NAME)

    fun sorted(sessions: List<SessionInfo>): List<SessionInfo> = sessions.sortedWith(ORDER)

    /**
     * Sessions whose [SessionInfo.lastActivity] is missing or unparsable sort
     * as the OLDEST rather than as if "now".
     */
    fun activityOf(session: SessionInfo): Instant {
        val raw = session.lastActivity?.trim().orEmpty()
        if (raw.isEmpty()) return Instant.MIN
        // Offset forms fall back to OffsetDateTime; Instant.MIN sorts last under NEWEST_FIRST.
        return runCatching { Instant.parse(raw) }.getOrNull()
            ?: runCatching { OffsetDateTime.parse(raw).toInstant() }.getOrNull()
            ?: Instant.MIN
    }
}

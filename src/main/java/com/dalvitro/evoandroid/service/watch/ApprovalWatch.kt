package com.dalvitro.evoandroid.service.watch

import com.dalvitro.evoandroid.feature.session.ApprovalBox
import com.dalvitro.evoandroid.feature.session.withApprovalFrame
import com.dalvitro.evoandroid.feature.session.withPending
import com.dalvitro.evoandroid.protocol.ApprovalRequest
import com.dalvitro.evoandroid.protocol.ApprovalResolved
import com.dalvitro.evoandroid.protocol.Frame
import com.dalvitro.evoandroid.protocol.Resync
import com.dalvitro.evoandroid.protocol.SeqTracker
import com.dalvitro.evoandroid.protocol.Sessions
import com.dalvitro.evoandroid.protocol.pendingApprovals

/**
 * Snapshot of the approval queue across the host's sessions: one [ApprovalBox] per session id.
 *
 * @property boxes approvals per session; only sessions the last `sessions` list named are kept.
 * @property sessions the session ids of the last `sessions` list.
 * @property seenSessions whether any `sessions` list has named a session yet.
 */
data class ApprovalWatch(
    val boxes: Map<String, ApprovalBox> = emptyMap(),
    val sessions: Set<String> = emptySet(),
    val seenSessions: Boolean = false,
) {
    /** Approvals still waiting for an answer, over all sessions. */
    val count: Int get() = boxes.values.sumOf { it.open.size }

    /** Sessions were listed before and the latest list names none. */
    val allSessionsEnded: Boolean get() = seenSessions && sessions.isEmpty()

    /** Apply one frame; frames that do not touch approvals or sessions leave it unchanged. */
    fun onFrame(frame: Frame): ApprovalWatch {
        val message = frame.message
        if (message is Sessions) {
            val live = message.sessions.map { it.sid }.toSet()
            // A session that left the list takes its approvals with it.
            return copy(
                boxes = boxes.filterKeys { it in live },
                sessions = live,
                seenSessions = seenSessions || live.isNotEmpty(),
            )
        }
        val sid = frame.sid ?: return this
        val box = boxes[sid] ?: ApprovalBox()
        val next = when (message) {
            is ApprovalRequest -> box.request(message)
            is ApprovalResolved -> box.resolved(message)
            // The resync is the host's whole queue for the session: start from its pending list,
            // then apply the replayed frames in order.
            is Resync -> message.frames.fold(
                ApprovalBox().withPending(message.pendingApprovals()),
                ApprovalBox::withApprovalFrame,
            )
            else -> return this
        }
        return if (next == box) this else copy(boxes = boxes + (sid to next))
    }

    /** A frame arrived past a gap in its session's seq, so the session needs a resync. */
    fun needsResync(seq: SeqTracker.Result?): Boolean = seq is SeqTracker.Result.Gap
}

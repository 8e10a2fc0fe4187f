package com.dalvitro.evoandroid.protocol

/**
 * Tracks the per-session replay cursor so a client can resume without missing frames and without
 * applying a frame twice. Feed it inbound frames ([accept]) and the daemon's frames that change the
 * stream map ([onSessions] / [onResync]); read it to build `hello.resume` ([hello]) on every
 * reconnect.
 *
 * **Not thread-safe.** Drive it from a single owner.
 *
 * Frames are matched to a [ResumePoint] by `sid`; each session owns its own seq stream, so the
 * tracker keys its points the same way.
 */
class SeqTracker {

    /** The accepted resume point per `sid`. Absent = this client has not seen that stream yet. */
    private val points = LinkedHashMap<String, ResumePoint>()

    /**
     * The current resume point for [sid], or null if the stream is unknown. The returned
     * [ResumePoint.seq] is the **last accepted** seq.
     */
    fun point(sid: String): ResumePoint? = points[sid]

    /** The last accepted seq for [sid], or `0`. */
    fun lastSeq(sid: String): Long = points[sid]?.seq ?: 0L

    /**
     * Offer an inbound [frame]. Only session-bound frames carry a `sid`+`seq`; anything else yields
     * null. See [accept] for the `seq` rules.
     */
    fun accept(frame: Frame): Result? {
        // Frames without the session flag, sid or seq yield null, never a Result.
        if (!frame.type.sessionFrame) return null
        val sid = frame.sid ?: return null
        val seq = frame.seq ?: return null
        return accept(sid, seq)
    }

    /**
     * Offer [seq] for [sid]:
     *
     * - no prior point → [Result.UnknownSession], no state change;
     * - `seq == last + 1` → [Result.InOrder], cursor advances;
     * - `seq <= last` → [Result.Duplicate], no state change — a replayed frame the caller should
     *   drop;
     * - `seq > last + 1` → [Result.Gap], cursor advances anyway.
     */
    fun accept(sid: String, seq: Long): Result {
        // A fresh point holds 0, so the first real frame is 1; zero or negative throws
        // IllegalArgumentException.
        require(seq >= 1) { "seq must be >= 1" }
        val p = points[sid]
            ?: return Result.UnknownSession(sid)
        // Example: last 4. Seq 5 gives InOrder and cursor 5. Seq 3 gives Duplicate. Seq 7 gives
        // Gap(5, 7) and cursor 7, so late 5 and 6 then count as Duplicate.
        return when {
            seq == p.seq + 1 -> Result.InOrder(seq).also { points[sid] = p.copy(seq = seq) }
            seq <= p.seq -> Result.Duplicate(received = seq, last = p.seq)
            else -> Result.Gap(expected = p.seq + 1, received = seq).also { points[sid] = p.copy(seq = seq) }
        }
    }

    /**
     * Reconcile the `hello.resume` map against a `sessions.updated` list.
     *
     * If a session's epoch differs from the one held here, the held seq belongs to a dead epoch, so
     * that session's seq is reset to `0`. Sessions absent from [sessions] are forgotten.
     *
     * @return the `sid`s whose epoch changed, so the caller can surface the loss rather than bury it.
     */
    fun onSessions(sessions: List<SessionInfo>): Set<String> {
        // If a sid repeats in the list, the last epoch wins.
        val live = sessions.associate { it.sid to it.epoch }
        // retainAll on the keys view removes those entries from the map itself.
        points.keys.retainAll(live.keys) // an absent session's point is garbage
        val changed = mutableSetOf<String>()
        for ((sid, epoch) in live) {
            val p = points[sid]
            when {
                // Seq 0 makes seq 1 the next InOrder frame. A first sighting is not reported as
                // changed.
                p == null -> points[sid] = ResumePoint(epoch, 0L) // first sight: greet fresh
                p.epoch != epoch -> { // epoch changed: a retained seq replays nothing
                    points[sid] = ResumePoint(epoch, 0L)
                    changed += sid
                }
                // p.epoch == epoch → keep the seq cursor.
            }
        }
        return changed
    }

    /**
     * Reconcile against a `resync`: authoritative `(epoch, seq)` for [sid]. Sets the point to
     * exactly the daemon's values.
     */
    fun onResync(sid: String, resync: Resync) {
        // Unlike accept, 0 is allowed here: nothing applied yet in this epoch.
        require(resync.seq >= 0) { "resync.seq must be >= 0" }
        points[sid] = ResumePoint(epoch = resync.epoch, seq = resync.seq)
    }

    /**
     * Restore persisted resume points. Replaces, never merges. Cold start → pass `emptyMap()` →
     * fresh `hello`s.
     */
    fun restore(saved: Map<String, ResumePoint>) {
        // Cleared first so points absent from saved do not survive.
        points.clear()
        points.putAll(saved)
    }

    /** Forget [sid]'s point, e.g. after teardown. */
    fun forget(sid: String) {
        points.remove(sid)
    }

    /** The `hello.resume` map to greet the daemon with. Empty before any stream is seen — a fresh greet. */
    fun resumeMap(): Map<String, ResumePoint> = LinkedHashMap(points)

    /** A ready `hello` carrying the current `resume` map. */
    fun hello(): Hello = Hello(resume = resumeMap())

    sealed interface Result {
        /** `seq == last + 1`: apply it. */
        data class InOrder(val seq: Long) : Result

        /** `seq <= last`: already applied — drop it. */
        data class Duplicate(val received: Long, val last: Long) : Result

        /** `seq > last + 1`: frames in between were lost. */
        data class Gap(val expected: Long, val received: Long) : Result

        /** No resume point is held for [sid]; nothing was recorded. */
        data class UnknownSession(val sid: String) : Result
    }
}

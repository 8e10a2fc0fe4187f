/*
 * Checks how SeqTracker sorts incoming sequence numbers for each session after onSessions
 * announces the sessions.
 */
package com.dalvitro.evoandroid.protocol

import org.junit.Assert.assertEquals
import org.junit.Test

class SeqTrackerTest {
    @Test
    fun tellsInOrderDuplicateAndGapApart() {
        val tracker = SeqTracker()
        tracker.onSessions(listOf(SessionInfo(sid = "s1", epoch = "e1", cwd = "/")))

        assertEquals(SeqTracker.Result.InOrder(1), tracker.accept("s1", 1))
        assertEquals(SeqTracker.Result.Duplicate(received = 1, last = 1), tracker.accept("s1", 1))
        // After 1 the next expected number is 2, so 4 is a gap.
        assertEquals(SeqTracker.Result.Gap(expected = 2, received = 4), tracker.accept("s1", 4))
        // A sid that onSessions never announced is unknown.
        assertEquals(SeqTracker.Result.UnknownSession("s2"), tracker.accept("s2", 1))
        // A new epoch restarts the stream at 1.
        tracker.onSessions(listOf(SessionInfo(sid = "s1", epoch = "e2", cwd = "/")))
        assertEquals(SeqTracker.Result.InOrder(1), tracker.accept("s1", 1))
    }
}

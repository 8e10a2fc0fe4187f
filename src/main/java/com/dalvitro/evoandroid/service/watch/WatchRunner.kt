package com.dalvitro.evoandroid.service.watch

import com.dalvitro.evoandroid.protocol.ResyncRequest
import com.dalvitro.evoandroid.transport.ConnectionState
import com.dalvitro.evoandroid.transport.Incoming
import com.dalvitro.evoandroid.transport.RemoteConnection
import java.time.Clock
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Keeps a passive approval watch open over a single connection.
 *
 * Incoming frames are applied to an `ApprovalWatch` snapshot; the runner
 * publishes the waiting count, updates the notification and asks the relay for
 * a `ResyncRequest` when a session's frames arrive out of order.
 *
 * The runner stops on an authentication or fingerprint error, when all watched
 * sessions have ended, or on `close()`.
 *
 * @param connectionFactory constructs a RemoteConnection with the given sink.
 * @param notifier receives notification updates; cleared on stop.
 * @param onStop called once when the runner reaches a terminal state.
 */
class WatchRunner(
    private val connectionFactory: ((Incoming) -> Unit) -> RemoteConnection,
    private val notifier: WatchNotifier,
    private val onStop: (StopReason) -> Unit = {},
    private val clock: Clock = Clock.systemUTC(),
) : AutoCloseable {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val _count = MutableStateFlow(0)

    /** Current waiting-approval count — consumer for the UI/notification. */
    val count: StateFlow<Int> = _count.asStateFlow()

    private val _watch = MutableStateFlow(ApprovalWatch())

    /** Current approval queue state, for the notification body. */
    val watch: StateFlow<ApprovalWatch> = _watch.asStateFlow()

    private var connection: RemoteConnection? = null
    private var stopped = false
    private val lock = Any()

    /** Last resync request per session to avoid spamming repeated out-of-order seqs. */
    private val resyncAsked = HashMap<String, Instant>()

    /** Begin the watch. No-op if already running or stopped. */
    fun start() {
        // The connection is created and recorded under the lock, so concurrent start() calls build
        // at most one connection.
        val conn = synchronized(lock) {
            if (stopped || connection != null) return
            val c = connectionFactory(::onIncoming)
            connection = c
            c
        }
        scope.launch { conn.state.collect(::onState) }
        // Starts only after the lock is released and the state collector is launched.
        conn.start()
    }

    /** Apply a decrypted business frame to the snapshot and update the notification. */
    internal fun onIncoming(incoming: Incoming) {
        if (isStopped()) return
        val before = _watch.value
        // needsResync below is checked against the snapshot from before this frame, not the
        // updated one.
        val after = before.onFrame(incoming.frame)
        // Unchanged snapshots skip publish, so duplicate frames cause no notification update.
        if (after != before) {
            _watch.value = after
            publish(after)
        }
        // Out-of-order frame: ask the relay to resync this session
        // (throttled per session in requestResync).
        if (before.needsResync(incoming.seq)) {
            // Frames without a session id never trigger a resync.
            incoming.frame.sid?.let { sid -> requestResync(sid) }
        }
    }

    /** Mirrors [stopped] for callers: avoids snapshot handling after stop. */
    private fun isStopped(): Boolean = synchronized(lock) { stopped }

    /** Connection state: auth/fingerprint errors are terminal, otherwise silence. */
    internal fun onState(state: ConnectionState) {
        when (state) {
            is ConnectionState.AuthFailed -> stop(StopReason.CONNECTION_ENDED)
            ConnectionState.FingerprintMismatch -> stop(StopReason.CONNECTION_ENDED)
            // Other states are ignored.
            else -> Unit
        }
    }

    /**
     * Update the notification from the current queue snapshot and stop the
     * runner if all sessions have ended.
     */
    private fun publish(watch: ApprovalWatch) {
        // The notifier update runs under the same lock as the clear in stop, so an update can
        // never land after the notification is cleared.
        val end = synchronized(lock) {
            if (stopped) return
            _count.value = watch.count
            notifier.update(watch.count)
            watch.allSessionsEnded
        }
        // Runs outside the lock; if stop has already run, this call does nothing.
        if (end) stop(StopReason.ALL_SESSIONS_ENDED)
    }

    /**
     * End the watch. Closes the connection, clears the notification and reports
     * [reason] to onStop. Idempotent — only the first call has an effect.
     */
    fun stop(reason: StopReason) {
        synchronized(lock) {
            if (stopped) return
            stopped = true
            connection?.close()
            connection = null
            notifier.clear()
        }
        // Everything after the stopped check runs at most once, so onStop fires exactly once.
        scope.cancel()
        onStop(reason)
    }

    /**
     * Ask the relay to resync one session. At most one request per session
     * per second — a burst of out-of-order seqs collapses.
     */
    private fun requestResync(sid: String) {
        val now = clock.instant()
        synchronized(lock) {
            val last = resyncAsked[sid]
            // Example: asked at 10.0s, a gap at 10.5s is skipped and one at 11.0s is sent. Entries
            // are never removed.
            if (last != null && now.isBefore(last.plusSeconds(1))) return
            resyncAsked[sid] = now
            // Once stopped, connection is null, so the timestamp is still recorded but nothing is
            // sent.
            connection?.send(ResyncRequest, sid = sid)
        }
    }

    /** Closes the connection and cancels the scope; neither clears the notification nor calls onStop. */
    override fun close() {
        synchronized(lock) {
            // After close, a later stop returns here, so onStop never fires and the notification
            // stays.
            if (stopped) return
            stopped = true
            connection?.close()
            connection = null
        }
        scope.cancel()
    }
}

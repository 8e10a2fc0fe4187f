/*
 * Keeps at most one connection, made by the factory under the lock, and turns it into three flows.
 * A coroutine on the Default dispatcher copies each connection state into the badge and detail of
 * state and into authenticated. Every incoming frame is re-emitted on incoming, a Sessions message
 * replaces the list with its sorted copy, and a sequence gap starts a throttled resync for that
 * sid. send and requestResync return false until start has run and again after close.
 */
package com.dalvitro.evoandroid.feature.sessions

import com.dalvitro.evoandroid.protocol.Message
import com.dalvitro.evoandroid.protocol.ResyncRequest
import com.dalvitro.evoandroid.protocol.SeqTracker
import com.dalvitro.evoandroid.protocol.Sessions
import com.dalvitro.evoandroid.transport.ConnectionState
import com.dalvitro.evoandroid.transport.Incoming
import com.dalvitro.evoandroid.transport.RemoteConnection

import java.time.Clock
import java.time.Instant

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Owns the remote connection and exposes the sessions state, the incoming
 * frames and the authentication status as flows. The connection itself is
 * created by [connectionFactory].
 */
class SessionsController(
    private val connectionFactory: (onIncoming: (Incoming) -> Unit) -> RemoteConnection,
    private val clock: Clock = Clock.systemUTC(),
) : AutoCloseable {
    private val _state = MutableStateFlow(SessionsState())
    val state: StateFlow<SessionsState> = _state.asStateFlow()

    /**
     * tryEmit never suspends, so once a collector falls 256 frames behind, further frames are
     * dropped rather than blocking the transport callback.
     */
    private val _incoming = MutableSharedFlow<Incoming>(extraBufferCapacity = 256)
    val incoming: SharedFlow<Incoming> = _incoming.asSharedFlow()

    private val _authenticated = MutableStateFlow(false)
    val authenticated: StateFlow<Boolean> = _authenticated.asStateFlow()

    /**
     * SupervisorJob keeps a failed child from cancelling the others; close cancels the whole
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var connection: RemoteConnection? = null
    private val resyncAsked = HashMap<String, Instant>()
    private val lock = Any()

    /** Open the connection. Idempotent — second call is a no-op. */
    fun start() {
        // The factory runs inside the lock so that concurrent starts build only one connection;
        // the return exits start itself.
        val conn = synchronized(lock) {
            if (connection != null) return
            connectionFactory(::onIncoming).also { connection = it }
        }
        // Seeds the badge from the current value at once, before the launched collector has run.
        _state.update { it.withConnection(conn.state.value) }
        scope.launch {
            conn.state.collect { connState ->
                _state.update { it.withConnection(connState) }
                _authenticated.value = connState is ConnectionState.Connected
            }
        }
        conn.start()
    }

    fun reconnect() {
        // Restarts the existing connection; does nothing if start was never called or close
        // already ran.
        synchronized(lock) { connection }?.start()
    }

    /**
     * Throttled: same sid won't re-request inside 1 s. Returns false when
     * there is no connection or nothing was sent.
     */
    fun requestResync(sid: String): Boolean {
        val now = clock.instant()
        synchronized(lock) {
            val last = resyncAsked[sid]
            // With a last request at 10.0 s, a call at 10.5 s returns false, and a call at 11.0 s
            // is not before the limit, so it sends.
            if (last != null && now.isBefore(last.plusSeconds(1))) return false
            val sent = connection?.send(ResyncRequest, sid = sid) ?: false
            // Only a send that succeeded records the time, so a failed send can be retried at
            // once.
            if (sent) resyncAsked[sid] = now
            return sent
        }
    }

    fun send(message: Message, sid: String? = null, frameId: String? = null): Boolean =
        synchronized(lock) { connection }?.send(message, sid, frameId) ?: false

    override fun close() {
        synchronized(lock) {
            connection?.close()
            connection = null
        }
        // Set here because scope.cancel stops the collector that would otherwise report the closed
        // state.
        _authenticated.value = false
        scope.cancel()
    }

    private fun onIncoming(incoming: Incoming) {
        _incoming.tryEmit(incoming)
        // Only Sessions messages change state; every frame has already gone to incoming.
        when (val msg = incoming.frame.message) {
            is Sessions -> _state.update { it.copy(sessions = SessionOrder.sorted(msg.sessions)) }
            else -> Unit
        }
        // A gap on a frame with no sid asks for no resync.
        if (incoming.seq is SeqTracker.Result.Gap) {
            val sid = incoming.frame.sid
            if (sid != null) requestResync(sid)
        }
    }
}

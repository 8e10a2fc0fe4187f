/*
 * Keeps one authenticated WebSocket session to an endpoint. It opens the socket, answers the
 * host's challenge, and on success sends a hello built from the tracker's cursors. After that,
 * every decoded frame goes through SeqTracker, and frames it accepts reach the listener. All
 * mutable fields and tracker calls are guarded by one lock, and callbacks from a socket that is no
 * longer current are ignored. Non-terminal closes and failures schedule a backoff reconnect on a
 * single timer thread, while fingerprint mismatch, auth errors and close() end the connection for
 * good.
 */
package com.dalvitro.evoandroid.transport

import com.dalvitro.evoandroid.protocol.AuthOk
import com.dalvitro.evoandroid.protocol.Challenge
import com.dalvitro.evoandroid.protocol.CloseCode
import com.dalvitro.evoandroid.protocol.DecodeResult
import com.dalvitro.evoandroid.protocol.DeviceAuthenticator
import com.dalvitro.evoandroid.protocol.EnvelopeCodec
import com.dalvitro.evoandroid.protocol.ErrorMessage
import com.dalvitro.evoandroid.protocol.Frame
import com.dalvitro.evoandroid.protocol.Message
import com.dalvitro.evoandroid.protocol.ResumePoint
import com.dalvitro.evoandroid.protocol.Resync
import com.dalvitro.evoandroid.protocol.SeqTracker
import com.dalvitro.evoandroid.protocol.Sessions

import java.time.Instant
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Owns one authenticated remote session: transport, hello handshake, sequence
 * tracking and backoff reconnect.
 *
 * Cursor bookkeeping lives in [SeqTracker]; this class only drives the
 * connection around it. Every reconnect sends a fresh hello built from the
 * tracker's cursors.
 */
class RemoteConnection(
    private val endpoint: Endpoint,
    private val authenticator: DeviceAuthenticator,
    baseClient: OkHttpClient = OkHttpClient(),
    private val config: ConnectionConfig = ConnectionConfig(),
    private val tracker: SeqTracker = SeqTracker(),
    private val onFailure: (ConnectFailure) -> Unit = {},
    private val listener: (Incoming) -> Unit = {},
) : AutoCloseable {

    // This client builds every socket. close() shuts down its dispatcher and evicts its pool, so
    // the client is not usable after close.
    private val client = RemoteClients.pinned(baseClient, endpoint.fp, config.pingIntervalMillis)
    // The scheduler has one thread, so at most one reconnect task runs at a time. The thread is a
    // daemon, so it never keeps the process alive.
    private val timer = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "evo-remote-reconnect").apply { isDaemon = true }
    }
    // Guards socket, authenticated, stopped, attempt, pending, failureReported and every tracker
    // call.
    private val lock = Any()
    // Source of generated frame ids, which come out as "dev-1", "dev-2" and so on.
    private val ids = AtomicLong()

    private val _state = MutableStateFlow<ConnectionState>(ConnectionState.Idle)
    val state: StateFlow<ConnectionState> = _state.asStateFlow()

    // The only socket whose callbacks may change state; the listener compares sockets by identity.
    private var socket: WebSocket? = null
    private var authenticated = false
    private var stopped = false
    // Counts connects since the last AuthOk, which resets it to 0. The backoff delay is computed
    // from it.
    private var attempt = 0
    private var pending: ScheduledFuture<*>? = null
    // Makes onFailure fire at most once per run of failed attempts. It is cleared when a run
    // starts again at attempt 1.
    private var failureReported = false

    /** Open the connection. Idempotent. */
    fun start() = synchronized(lock) {
        // This is a no-op while a socket is open or a reconnect is queued, and after close().
        if (stopped || socket != null || pending != null) return
        connectLocked()
    }

    /**
     * Send an application message. Returns false (dropping it) when not
     * currently connected and authenticated.
     */
    fun send(message: Message, sid: String? = null, frameId: String? = null): Boolean =
        synchronized(lock) {
            // Frames are dropped until AuthOk has set authenticated. The result is OkHttp's send
            // result, which is false if the socket is closing or its queue is full.
            val ws = socket ?: return false
            if (!authenticated) return false
            ws.send(EnvelopeCodec.encode(newFrame(message, sid, frameId)))
        }

    /** Cursors to persist, keyed by session id. */
    fun resumeSnapshot(): Map<String, ResumePoint> = synchronized(lock) { tracker.resumeMap() }

    // Setting stopped under the lock means a timer task already waiting for the lock will not
    // connect. The timer and client are shut down after the lock is released.
    override fun close() {
        synchronized(lock) {
            stopped = true
            pending?.cancel(false)
            pending = null
            socket?.close(NORMAL_CLOSURE, "client closed")
            socket = null
            // A terminal state such as AuthFailed is kept instead of being overwritten with
            // Closed.
            if (!isTerminal(_state.value)) _state.value = ConnectionState.Closed
        }
        timer.shutdownNow()
        client.dispatcher.executorService.shutdown()
        client.connectionPool.evictAll()
    }

    // The caller must hold the lock. Example: the first start gives attempt 1 and Connecting(1); a
    // reconnect after one failure gives Connecting(2).
    private fun connectLocked() {
        pending = null
        attempt++
        if (attempt == 1) failureReported = false
        authenticated = false
        _state.value = ConnectionState.Connecting(attempt)
        val request = Request.Builder().url(endpoint.url).build()
        socket = client.newWebSocket(request, Listener())
    }

    // The socket is already dead here. A terminal state or close() suppresses the retry. After a
    // failed second attempt, the wait is delayMillis(2).
    private fun scheduleReconnectLocked(cause: String) {
        socket = null
        authenticated = false
        if (stopped || isTerminal(_state.value)) return
        val wait = config.backoff.delayMillis(attempt.coerceAtLeast(1))
        _state.value = ConnectionState.Waiting(attempt, wait, cause)
        pending = timer.schedule({
            synchronized(lock) { if (!stopped) connectLocked() }
        }, wait, TimeUnit.MILLISECONDS)
    }

    // Runs under the lock, so onFailure is called while the lock is held.
    private fun reportFailure(failure: ConnectFailure) {
        if (failureReported) return
        failureReported = true
        onFailure(failure)
    }

    // This does not close the socket or schedule a retry. Because socket is cleared, later
    // callbacks from the old socket fail current() and cannot trigger a reconnect.
    private fun stopWithLocked(state: ConnectionState) {
        _state.value = state
        socket = null
        authenticated = false
    }

    // An explicit frameId replaces the generated id. The timestamp is ISO-8601 UTC.
    private fun newFrame(message: Message, sid: String? = null, frameId: String? = null): Frame =
        Frame(
            id = frameId ?: "dev-${ids.incrementAndGet()}",
            ts = Instant.now().toString(),
            message = message,
            sid = sid,
        )

    private fun isTerminal(s: ConnectionState) =
        s is ConnectionState.FingerprintMismatch || s is ConnectionState.AuthFailed || s is ConnectionState.Closed

    // Each socket gets its own listener instance.
    private inner class Listener : WebSocketListener() {
        /** Callbacks from a superseded socket must not mutate state. */
        private fun current(ws: WebSocket) = socket === ws

        /**
         * The connection then waits for the host's Challenge.
         */
        override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(lock) {
            if (!current(webSocket)) return
            _state.value = ConnectionState.Authenticating
        }

        /**
         * Frames that fail to decode are dropped silently. The listener is called only after the
         * lock is released.
         */
        override fun onMessage(webSocket: WebSocket, text: String) {
            val delivered: Incoming? = synchronized(lock) {
                if (!current(webSocket)) return
                val frame = (EnvelopeCodec.decodeFromHost(text) as? DecodeResult.Success)?.frame
                    ?: return
                if (!authenticated) {
                    handshake(webSocket, frame)
                    null
                } else {
                    track(frame)
                }
            }
            delivered?.let(listener)
        }

        /**
         * Runs under the lock until AuthOk arrives. A Challenge is answered with the
         * authenticator's reply bound to the expected fingerprint.
         */
        private fun handshake(ws: WebSocket, frame: Frame) {
            when (val m = frame.message) {
                is Challenge -> {
                    ws.send(EnvelopeCodec.encode(newFrame(authenticator.auth(m, endpoint.fp))))
                }
                is AuthOk -> {
                    authenticated = true
                    // Resetting this to 0 means the next connect counts as attempt 1, which
                    // re-arms failure reporting.
                    attempt = 0
                    _state.value = ConnectionState.Connected(
                        deviceId = m.deviceId,
                        host = m.host,
                        version = m.version,
                        user = m.user,
                        fingerprint = m.fp?.takeIf { it.isNotBlank() },
                    )
                    // Fresh session: send hello from the tracker's cursors.
                    ws.send(EnvelopeCodec.encode(newFrame(tracker.hello())))
                }
                is ErrorMessage -> {
                    // auth_failed and device_revoked only stop the connection. The second group of
                    // codes also closes the socket from this side. Unknown codes leave the
                    // handshake waiting.
                    when (m.code) {
                        "auth_failed", "device_revoked" -> stopWithLocked(ConnectionState.AuthFailed(m.code))
                        "remote_unavailable", "login_required", "not_approved",
                        "account_mismatch", "version_unsupported", "bad_frame",
                        -> {
                            stopWithLocked(ConnectionState.AuthFailed(m.code))
                            ws.close(NORMAL_CLOSURE, null)
                        }
                        else -> {}
                    }
                }
                else -> {} // ignore unexpected pre-auth messages
            }
        }

        /**
         * Sessions and Resync update the tracker before accept sees the frame. A Resync without a
         * sid does not update the tracker.
         */
        private fun track(frame: Frame): Incoming? {
            when (val body = frame.message) {
                is Sessions -> tracker.onSessions(body.sessions)
                is Resync -> frame.sid?.let { tracker.onResync(it, body) }
                is ErrorMessage ->
                    // The error frame can arrive before the matching close
                    // (4400/4403); these codes are terminal, so reconnecting
                    // would only repeat the same denial.
                    if (body.code in STOP_CODES) {
                        // The frame is still passed to accept and can still be delivered after the
                        // stop.
                        stopWithLocked(ConnectionState.AuthFailed(body.code))
                    }
                else -> {}
            }
            val outcome = tracker.accept(frame)
            // Any other outcome is delivered together with the frame.
            if (outcome is SeqTracker.Result.Duplicate || outcome is SeqTracker.Result.UnknownSession) {
                return null // duplicate → drop; unknown session → need fetch/resync context
            }
            return Incoming(frame, outcome)
        }

        /**
         * The close is echoed before the current() check, so superseded sockets are also closed.
         */
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(NORMAL_CLOSURE, null)
            synchronized(lock) {
                if (!current(webSocket)) return
                when (code) {
                    // Only these three close codes end the connection. Any other code, for example
                    // 1001, schedules a retry with the cause "closed 1001".
                    CloseCode.AUTH -> stopWithLocked(ConnectionState.AuthFailed("auth_failed"))
                    CloseCode.DEVICE_REVOKED -> stopWithLocked(ConnectionState.AuthFailed("device_revoked"))
                    CloseCode.BAD_FRAME -> stopWithLocked(ConnectionState.AuthFailed("bad_frame"))
                    else -> scheduleReconnectLocked("closed $code")
                }
            }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) =
            synchronized(lock) {
                if (!current(webSocket)) return
                // A mismatch is terminal and reported as such. Every other throwable retries and
                // is classified, but it is reported only once per failure run.
                if (RemoteClients.isFingerprintMismatch(t)) {
                    stopWithLocked(ConnectionState.FingerprintMismatch)
                    reportFailure(ConnectFailure.FINGERPRINT_MISMATCH)
                } else {
                    scheduleReconnectLocked("${t::class.java.simpleName}: ${t.message}")
                    reportFailure(classifyFailure(t))
                }
            }
    }

    private companion object {
        /**
         * 1000 is the WebSocket normal-closure code.
         */
        const val NORMAL_CLOSURE = 1000

        /** Auth-era codes that are terminal no matter how they are delivered. */
        val STOP_CODES =
            setOf("auth_failed", "device_revoked", "bad_frame", "version_unsupported")
    }
}

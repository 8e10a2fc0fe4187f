/*
 * Runs one WebSocket pairing exchange with a host and reduces it to a single PairResult. pair
 * picks the pinned path or the trust-on-first-use path, and both call run. run opens the socket
 * and blocks the calling thread on a latch until a listener callback records the first verdict or
 * the timeout passes, then closes the socket and tears down the client. The listener answers a
 * Challenge with the authenticator's pair message and treats Paired as success. It maps host error
 * codes, closes and transport failures to PairingFailure values through the companion helpers.
 */
package com.dalvitro.evoandroid.feature.pairing

import com.dalvitro.evoandroid.protocol.Challenge
import com.dalvitro.evoandroid.protocol.DecodeResult
import com.dalvitro.evoandroid.protocol.DeviceAuthenticator
import com.dalvitro.evoandroid.protocol.EnvelopeCodec
import com.dalvitro.evoandroid.protocol.ErrorMessage
import com.dalvitro.evoandroid.protocol.Frame
import com.dalvitro.evoandroid.protocol.PairProof
import com.dalvitro.evoandroid.protocol.Paired
import com.dalvitro.evoandroid.protocol.RemoteCrypto
import com.dalvitro.evoandroid.transport.ConnectFailure
import com.dalvitro.evoandroid.transport.Endpoint
import com.dalvitro.evoandroid.transport.RemoteClients
import com.dalvitro.evoandroid.transport.TrustOnFirstUseTrustManager
import com.dalvitro.evoandroid.transport.classifyFailure

import java.time.Instant
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * One pairing attempt: dial the host, answer its challenge, register, then disconnect. With a
 * pinned server the connection is pinned to [expectedFingerprint]; otherwise the host must prove
 * it knows the pairing code before anything is sent.
 */
class PairingClient(
    private val host: String,
    private val port: Int,
    /** Pin for the pinned path. Null or malformed leaves [pinned] unset. */
    private val expectedFingerprint: String?,
    /** Answers the host's challenge. */
    private val authenticator: DeviceAuthenticator,
    private val baseClient: OkHttpClient = OkHttpClient(),
    private val timeoutMillis: Long = DEFAULT_TIMEOUT_MILLIS,
) {

    // Client pinned to the expected fingerprint, only when that fingerprint is well-formed.
    private val pinned: OkHttpClient? = expectedFingerprint
        ?.takeIf { RemoteCrypto.isFingerprint(it) }
        ?.let { RemoteClients.pinned(baseClient, it, 0L) }

    /**
     * Rebuilt from host and port on every read; run reads it once, when it opens the socket.
     */
    private val url: String get() = Endpoint.wsUrl(host, port)

    /** [deviceName] is sent to the host with the pair request. */
    fun pair(uri: PairingUri, deviceName: String): PairResult =
        if (uri.pinsServer) pairPinned(uri, deviceName) else pairWithoutFingerprint(uri, deviceName)

    /**
     * pinned is null when the constructor fingerprint is missing or malformed; in that case the
     * attempt fails here without dialing.
     */
    private fun pairPinned(uri: PairingUri, deviceName: String): PairResult {
        val client = pinned
            ?: return PairResult.Failure(
                PairingFailure.BAD_RESPONSE,
                "no fingerprint in the uri",
            )
        // The verifier is the pin from the URI, and no pair proof is checked, because the TLS pin
        // already ties the connection to one server.
        return run(client, uri, deviceName, { uri.fp }, false)
    }

    private fun pairWithoutFingerprint(uri: PairingUri, deviceName: String): PairResult {
        // A fresh trust manager for each attempt, so one attempt's accepted certificate never
        // carries over to another.
        val trust = TrustOnFirstUseTrustManager()
        val client = RemoteClients.unpinnedForPairing(baseClient, trust)
        // The lambda reads trust.fingerprint only when a frame arrives, after the TLS handshake.
        // It yields an empty string when nothing was recorded, which then fails the proof check or
        // the isFingerprint check below.
        val result = run(client, uri, deviceName, { trust.fingerprint ?: "" }, true)
        // A success only counts if the certificate seen during the handshake yields a valid fingerprint.
        return when (result) {
            is PairResult.Success ->
                if (RemoteCrypto.isFingerprint(result.fingerprint)) {
                    result
                } else {
                    // A Paired reply alone is not enough on this path; the fingerprint returned
                    // must also be well-formed.
                    PairResult.Failure(PairingFailure.SERVER_NOT_VERIFIED, "server was not verified")
                }
            is PairResult.Failure -> result
        }
    }

    private fun run(
        client: OkHttpClient,
        uri: PairingUri,
        deviceName: String,
        fp: () -> String,
        requireProof: Boolean,
    ): PairResult {
        // The latch is released exactly once, by finish; the caller's thread waits on it below.
        val done = CountDownLatch(1)
        // Numbers outgoing frame ids, so successive challenges on one socket get pair-1, pair-2
        // and so on.
        val frameSeq = AtomicLong()
        val result = AtomicReference<PairResult?>(null)

        // Only the first verdict stands (a close after failure must not overwrite it); any verdict
        // frees the waiting caller.
        fun finish(verdict: PairResult) {
            // A later callback, such as onClosing after Paired, loses the compare-and-set and
            // cannot replace a success with REJECTED.
            if (result.compareAndSet(null, verdict)) done.countDown()
        }

        val listener = object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // Waits for the host's challenge.
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // Frames that fail to decode are dropped silently; if nothing valid follows, the
                // attempt ends by timeout.
                val frame = (EnvelopeCodec.decodeFromHost(text) as? DecodeResult.Success)?.frame
                    ?: return
                when (val message = frame.message) {
                    is Challenge -> {
                        // Computed once, so the proof check and the authenticator see the same
                        // fingerprint.
                        val verifier = fp()
                        // The host's pairProof must match the code, nonce and observed fingerprint
                        // before any device data is sent.
                        if (requireProof &&
                            !PairProof.verify(uri.code, message.nonce, verifier, message.pairProof)) {
                            finish(
                                PairResult.Failure(
                                    PairingFailure.SERVER_NOT_VERIFIED,
                                    "the host did not prove it knows this code",
                                ),
                            )
                            // Closing right after the failure verdict means nothing is sent to an
                            // unverified host.
                            webSocket.close(NORMAL_CLOSURE, null)
                            return
                        }
                        val pair = authenticator.pair(
                            challenge = message,
                            fp = verifier,
                            code = uri.code,
                            deviceName = deviceName,
                        )
                        // The pair frame is stamped with the current instant in ISO-8601 text.
                        webSocket.send(
                            EnvelopeCodec.encode(
                                Frame(
                                    id = "pair-${frameSeq.incrementAndGet()}",
                                    ts = Instant.now().toString(),
                                    message = pair,
                                ),
                            ),
                        )
                    }
                    is Paired -> {
                        // fp() is read again here; on the unpinned path it is checked afterwards
                        // by pairWithoutFingerprint.
                        finish(PairResult.Success(message.deviceId, uri.hostName, "", fp()))
                        webSocket.close(NORMAL_CLOSURE, null)
                    }
                    is ErrorMessage -> {
                        // Four codes map directly. pair_failed classifies the free text, so a
                        // message of " Code_Expired " gives CODE_EXPIRED. Any other code returns
                        // with no verdict, and the attempt keeps waiting.
                        val reason = when (message.code) {
                            "remote_unavailable" -> reasonOfCode(message.code)
                            "login_required" -> reasonOfCode(message.code)
                            "not_approved" -> reasonOfCode(message.code)
                            "account_mismatch" -> reasonOfCode(message.code)
                            "pair_failed" -> reasonOf(message.message)
                            else -> return
                        }
                        // The host's own message text becomes the failure detail.
                        finish(PairResult.Failure(reason, message.message))
                        webSocket.close(NORMAL_CLOSURE, null)
                    }
                    else -> Unit
                }
            }

            // Echoes the close. The REJECTED verdict only applies if no earlier verdict exists, so
            // a clean close after Paired leaves the success intact.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(NORMAL_CLOSURE, null)
                finish(PairResult.Failure(PairingFailure.REJECTED, "closed $code"))
            }

            // A pin mismatch gets its own reason before the generic classification.
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                finish(
                    if (RemoteClients.isFingerprintMismatch(t)) {
                        PairResult.Failure(
                            PairingFailure.FINGERPRINT_MISMATCH,
                            "server fingerprint does not match",
                        )
                    } else {
                        // The transport classification gives both the reason, through reasonOf,
                        // and the human-readable label.
                        val reason = classifyFailure(t)
                        PairResult.Failure(reasonOf(reason), reason.label)
                    },
                )
            }
        }

        val webSocket = client.newWebSocket(
            Request.Builder().url(url).build(),
            listener,
        )
        // Disconnect immediately after the verdict frees the caller; CountDownLatch.await returns
        // immediately when the count is already zero.
        try {
            // Returns false only if no verdict arrived in time. The socket is then cancelled
            // rather than closed, since no close handshake is expected.
            if (!done.await(timeoutMillis, TimeUnit.MILLISECONDS)) {
                webSocket.cancel()
                // Integer division drops the remainder: 15000 ms shows as 15s and 2500 ms as 2s.
                return PairResult.Failure(
                    PairingFailure.TIMEOUT,
                    "no answer from the host in ${timeoutMillis / 1000}s",
                )
            }
            // finish counts down only after setting result, so after a successful wait this is
            // non-null; the fallback only satisfies the type.
            return result.get()
                ?: PairResult.Failure(PairingFailure.TIMEOUT, "no answer from the host")
        } catch (e: InterruptedException) {
            webSocket.cancel()
            // Restores the interrupt flag that await cleared, so callers further up still see it.
            Thread.currentThread().interrupt()
            return PairResult.Failure(PairingFailure.REJECTED, "interrupted")
        } finally {
            // Runs on every exit, including timeout and interrupt. It stops the client's
            // dispatcher threads and drops pooled connections so the attempt leaves nothing open.
            webSocket.close(NORMAL_CLOSURE, null)
            client.dispatcher.executorService.shutdown()
            client.connectionPool.evictAll()
        }
    }

    companion object {
        private const val NORMAL_CLOSURE = 1000
        private const val DEFAULT_TIMEOUT_MILLIS = 15_000L

        /**
         * One-to-one mapping of transport failures; UNKNOWN becomes the generic CONNECT_FAILED.
         */
        fun reasonOf(failure: ConnectFailure): PairingFailure = when (failure) {
            ConnectFailure.CONNECT_TIMEOUT -> PairingFailure.CONNECT_TIMEOUT
            ConnectFailure.CONNECT_REFUSED -> PairingFailure.CONNECT_REFUSED
            ConnectFailure.TLS_FAILED -> PairingFailure.TLS_FAILED
            ConnectFailure.FINGERPRINT_MISMATCH -> PairingFailure.FINGERPRINT_MISMATCH
            ConnectFailure.UNKNOWN -> PairingFailure.CONNECT_FAILED
        }

        /**
         * Unrecognised codes fall back to REJECTED.
         */
        internal fun reasonOfCode(code: String): PairingFailure = when (code) {
            "remote_unavailable" -> PairingFailure.REMOTE_UNAVAILABLE
            "login_required" -> PairingFailure.LOGIN_REQUIRED
            "not_approved" -> PairingFailure.NOT_APPROVED
            "account_mismatch" -> PairingFailure.ACCOUNT_MISMATCH
            else -> PairingFailure.REJECTED
        }

        /**
         * Matching ignores surrounding whitespace and case; any other text counts as REJECTED.
         */
        fun reasonOf(message: String): PairingFailure =
            when (message.trim().lowercase()) {
                "code_unknown" -> PairingFailure.CODE_UNKNOWN
                "code_expired" -> PairingFailure.CODE_EXPIRED
                "code_used" -> PairingFailure.CODE_USED
                else -> PairingFailure.REJECTED
            }
    }
}

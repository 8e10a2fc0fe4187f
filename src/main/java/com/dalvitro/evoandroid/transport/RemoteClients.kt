package com.dalvitro.evoandroid.transport

import java.util.concurrent.TimeUnit
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager

import okhttp3.ConnectionPool
import okhttp3.Dispatcher
import okhttp3.OkHttpClient

/**
 * Builds the OkHttp clients that talk to the host. The host uses a self-signed certificate, so
 * trust comes from the key fingerprint instead of a CA chain.
 *
 * Every returned client has its own [Dispatcher] and [ConnectionPool]: callers own it and shut
 * both down when they are done, which must not touch the base client they were built from.
 */
object RemoteClients {
    private const val MAX_CAUSE_DEPTH = 10

    /**
     * Client pinned to [fp]. The hostname check goes through the pin, because the host's
     * certificate does not name the address it is dialled at. [pingIntervalMillis] of 0 sends no
     * pings.
     */
    fun pinned(base: OkHttpClient, fp: String, pingIntervalMillis: Long): OkHttpClient {
        val trust = FingerprintTrustManager(fp)
        val builder = withTrust(base, trust, HostnameVerifier { _, session -> trust.verifySession(session) })
        if (pingIntervalMillis > 0) builder.pingInterval(pingIntervalMillis, TimeUnit.MILLISECONDS)
        return builder.build()
    }

    /**
     * Client for pairing without a known fingerprint. Any in-date certificate is accepted and
     * recorded by [trust]; the host must then prove it knows the pairing code.
     */
    fun unpinnedForPairing(base: OkHttpClient, trust: TrustOnFirstUseTrustManager): OkHttpClient =
        withTrust(base, trust, HostnameVerifier { _, _ -> true }).build()

    /** True when [t] or one of its causes is a [FingerprintMismatchException]. */
    fun isFingerprintMismatch(t: Throwable): Boolean {
        var depth = 0
        var cur: Throwable? = t
        // Capped like classifyFailure, so a cyclic cause chain still ends.
        while (cur != null && depth < MAX_CAUSE_DEPTH) {
            if (cur is FingerprintMismatchException) return true
            cur = cur.cause
            depth++
        }
        return false
    }

    private fun withTrust(
        base: OkHttpClient,
        trust: X509TrustManager,
        hostnames: HostnameVerifier,
    ): OkHttpClient.Builder {
        val context = SSLContext.getInstance("TLS").apply { init(null, arrayOf(trust), null) }
        return base.newBuilder()
            .dispatcher(Dispatcher())
            .connectionPool(ConnectionPool())
            .sslSocketFactory(context.socketFactory, trust)
            .hostnameVerifier(hostnames)
    }
}

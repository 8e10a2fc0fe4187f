@file:JvmName("ConnectFailureKt")

package com.dalvitro.evoandroid.transport

import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.PortUnreachableException
import java.net.SocketTimeoutException
import java.security.cert.CertificateException
import javax.net.ssl.SSLException
import javax.net.ssl.SSLHandshakeException

private const val MAX_CAUSE_DEPTH = 10

/**
 * 연결 시도 중 발생한 [Throwable]을 [ConnectFailure]로 분류한다. 순서가 의미 있다 —
 * [RemoteClients.isFingerprintMismatch]를 먼저 확인한 뒤 cause 체인을 순회하며
 * 타임아웃 → 거부/라우팅 → TLS → UNKNOWN 순으로 매칭한다.
 */
fun classifyFailure(t: Throwable): ConnectFailure {
    // This runs before the loop because the loop labels any SSL or certificate exception in the
    // chain as TLS_FAILED.
    if (RemoteClients.isFingerprintMismatch(t)) return ConnectFailure.FINGERPRINT_MISMATCH

    var depth = 0
    var cur: Throwable? = t
    // The walk is capped at ten links, so a cyclic or very long cause chain still ends in UNKNOWN.
    while (cur != null && depth < MAX_CAUSE_DEPTH) {
        // Each link is checked against every type before moving to its cause, so the outermost
        // match decides.
        if (cur is SocketTimeoutException) return ConnectFailure.CONNECT_TIMEOUT
        if (
            cur is ConnectException ||
                cur is NoRouteToHostException ||
                cur is PortUnreachableException
        ) {
            return ConnectFailure.CONNECT_REFUSED
        }
        if (cur is SSLHandshakeException || cur is SSLException || cur is CertificateException) {
            return ConnectFailure.TLS_FAILED
        }
        cur = cur.cause
        depth++
    }
    return ConnectFailure.UNKNOWN
}

package com.dalvitro.evoandroid.transport

import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.PortUnreachableException
import java.net.SocketTimeoutException
import java.security.cert.CertificateException
import javax.net.ssl.SSLException
import javax.net.ssl.SSLHandshakeException

/**
 * Android 로컬 트랜스포트의 연결 실패 분류.
 */
enum class ConnectFailure {
    /** 응답 타임아웃. */
    CONNECT_TIMEOUT,

    /** 연결 거부/라우팅 없음. */
    CONNECT_REFUSED,

    /** TLS/SSLHandshake 등 지문 외 TLS 실패. */
    TLS_FAILED,

    /** 예상 지문과 인증서 지문이 달라 handshake 거부. */
    FINGERPRINT_MISMATCH,

    /** 미분류 실패. */
    UNKNOWN,
    ;

    /** 사용자에게 보여줄 라벨 (한국어 UI 카피). */
    val label: String get() =
        when (this) {
            // The when has no else branch, so a new entry fails to compile until it is given a
            // label.
            CONNECT_TIMEOUT -> "응답 없음"
            CONNECT_REFUSED -> "연결 거부됨"
            TLS_FAILED -> "TLS 실패"
            FINGERPRINT_MISMATCH -> "지문 불일치"
            UNKNOWN -> "연결 실패"
        }
}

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

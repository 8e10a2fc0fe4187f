package com.dalvitro.evoandroid.transport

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
    fun getLabel(): String =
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

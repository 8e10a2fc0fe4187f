package com.dalvitro.evoandroid.transport

/**
 * 연결 매니저의 공개 상태.
 */
sealed interface ConnectionState {
    /** 아직 시작되지 않음. */
    data object Idle : ConnectionState

    /** n번째 연결 시도 중. */
    data class Connecting(val attempt: Int) : ConnectionState

    /** 인증 대기 중. */
    data object Authenticating : ConnectionState

    /** 인증 완료. */
    data class Connected(
        val deviceId: String,
        val host: String,
        val version: String,
        val user: String = "",
        val fingerprint: String? = null,
    ) : ConnectionState

    /** 끊김. 다음 시도까지 [delayMillis] 대기 (n번째 재연결). */
    data class Waiting(val attempt: Int, val delayMillis: Long, val cause: String) : ConnectionState

    /** 서버 인증서 지문 불일치. */
    data object FingerprintMismatch : ConnectionState

    /** 인증 실패. */
    data class AuthFailed(val code: String) : ConnectionState

    /** 연결 종료. */
    data object Closed : ConnectionState
}

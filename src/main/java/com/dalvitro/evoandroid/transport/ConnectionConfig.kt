package com.dalvitro.evoandroid.transport

/**
 * 연결 매니저 설정.
 * @param pingIntervalMillis ping 간격.
 * @param backoff 재연결 backoff 설정.
 */
data class ConnectionConfig(
    val pingIntervalMillis: Long = 15_000,
    val backoff: Backoff = Backoff(),
)

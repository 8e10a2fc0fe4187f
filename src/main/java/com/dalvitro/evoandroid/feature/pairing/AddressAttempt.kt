package com.dalvitro.evoandroid.feature.pairing

/**
 * 등록 중에 시험한 주소 하나 — 짧은 결과 표시와 걸린 시간.
 *
 * @property label 실패 사유의 짧은 표시, 성공이면 "등록됨"
 * @property elapsedMillis 그 주소에 쓴 시간(ms)
 */
data class AddressAttempt(
    val host: String,
    val port: Int,
    val label: String,
    val elapsedMillis: Long,
)

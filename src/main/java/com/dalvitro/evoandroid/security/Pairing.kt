package com.dalvitro.evoandroid.security

import com.dalvitro.evoandroid.protocol.RemoteCrypto

import java.time.Instant

/**
 * 페어링 레코드(연결 대상 1대): host/port/fingerprint/device_id/host name.
 *
 * 불변식:
 *  - host 는 비어 있지 않다
 *  - port 1..65535
 *  - fp = 64 lowercase hex
 *  - device_id = 32 lowercase hex
 */
data class Pairing(
    // 빈 값은 허용하지 않는다.
    val host: String,
    val port: Int,
    /** host 지문 — 64 lowercase hex. */
    val fp: String,
    /** 기기 식별자 — 32 lowercase hex. */
    val deviceId: String,
    /** host 표시 이름 */
    val hostName: String,
    /** 페어링 시각. null = 기록 없음. */
    val registeredAt: Instant? = null,
) {
    /**
     * Runs for the constructor and for copy(), so no Pairing can hold values that break these
     * rules.
     */
    init {
        // Also rejects a host that is only whitespace.
        require(host.isNotBlank()) { "host is required" }
        require(port in 1..MAX_PORT) { "invalid port" }
        require(RemoteCrypto.isFingerprint(fp)) { "fp must be 64 lowercase hex chars" }
        // matches() needs the whole string to fit, so exactly 32 chars are required and uppercase
        // is rejected.
        require(DEVICE_ID.matches(deviceId)) { "device_id must be 32 lowercase hex chars" }
    }

    /** host/deviceId 는 빼고 fp 는 앞 8자만 출력한다. */
    override fun toString(): String = "Pairing(hostName=$hostName, port=$port, fp=${fp.take(8)}…)"

    private companion object {
        // 포트 상한.
        const val MAX_PORT = 65535
        // device_id 형식(32 lowercase hex).
        val DEVICE_ID = Regex("[0-9a-f]{32}")
    }
}

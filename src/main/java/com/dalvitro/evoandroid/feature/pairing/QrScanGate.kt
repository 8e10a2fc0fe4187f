package com.dalvitro.evoandroid.feature.pairing

import java.util.concurrent.atomic.AtomicBoolean

/**
 * 카메라 스캐너의 "같은 QR을 두 번 이상 발행하지 않기" 게이트.
 *
 * 카메라는 매 프레임마다 같은 QR을 다시 디코드할 수 있다. 첫 유효 QR만 받아들이고
 * 이후는 막는다. 스레드 환경에 의존하지 않도록 compareAndSet으로 원자화했다.
 */
class QrScanGate {
    private val delivered = AtomicBoolean(false)

    /**
     * [text]가 유효한 페어링 QR이고 아직 발행된 적이 없을 때에만 그 값을 돌려주고
     * 소비한다. 그 외(무효거나 이미 발행됨)에는 null.
     */
    fun offer(text: String?): String? {
        if (text == null) return null
        // Invalid text returns before compareAndSet, so it never uses up the single delivery.
        if (PairingUri.parseCandidates(text).isEmpty()) return null
        // Only the first caller to flip false to true gets the text, even across threads.
        return if (delivered.compareAndSet(false, true)) text else null
    }

    /** 이미 한 번 발행됐는지. */
    val hasDelivered: Boolean get() = delivered.get()
}

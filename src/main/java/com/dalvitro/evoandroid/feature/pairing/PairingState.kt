package com.dalvitro.evoandroid.feature.pairing

import com.dalvitro.evoandroid.security.Pairing

/**
 * Idle leads to Ready or Invalid, Ready to Working, then Paired or Failed. Failed has empty
 * attempts when an exception came before the first one.
 */
sealed interface PairingState {
    /** 입력을 기다리는 상태. */
    data object Idle : PairingState

    /** 입력을 해석하지 못했다. */
    data object Invalid : PairingState

    /** 입력을 받아들였고 사용자 확인을 기다린다. */
    data class Ready(
        val uri: PairingUri,
        val deviceName: String,
        /** 첫 후보 다음에 차례로 시험할 다른 후보. */
        val alternatives: List<PairingUri> = emptyList(),
    ) : PairingState

    /** 등록을 진행하는 중. */
    data class Working(val uri: PairingUri) : PairingState

    /** 기기 등록에 성공했다. */
    data class Paired(val pairing: Pairing) : PairingState

    /** 기기 등록에 실패했다. */
    data class Failed(
        val reason: PairingFailure,
        val message: String = "",
        /** 마지막으로 시험한 후보. */
        val uri: PairingUri? = null,
        /** 시험한 주소를 순서대로. */
        val attempts: List<AddressAttempt> = emptyList(),
    ) : PairingState
}

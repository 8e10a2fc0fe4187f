/*
 * Runs one pairing from raw input to a saved device registration. submitInput parses the input
 * into candidate addresses and sets the state to Ready or Invalid, and setDeviceName edits the
 * name only while Ready. confirm moves the state from Ready to Working and tries each candidate in
 * turn through a client from clientFactory. It then saves the pairing and publishes Paired, or
 * publishes Failed with every attempt recorded. confirm is not a suspend function, so each pair
 * call runs on the caller's thread, one after another.
 */
package com.dalvitro.evoandroid.feature.pairing

import com.dalvitro.evoandroid.protocol.DeviceAuthenticator
import com.dalvitro.evoandroid.protocol.DeviceKey
import com.dalvitro.evoandroid.security.PairingStore
import java.security.GeneralSecurityException
import java.time.Clock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 페어링 한 건의 진행을 담당한다 — 입력 해석부터 기기 등록 성공/실패까지.
 *
 * 상태는 [StateFlow]로 노출한다.
 */
class PairingController(
    private val store: PairingStore,
    private val keyProvider: () -> DeviceKey,
    /** submitInput 에 이름을 주지 않으면 쓰는 이름. */
    private val defaultDeviceName: String = "",
    private val clientFactory: (String, Int, String?, DeviceAuthenticator) -> PairingClient =
        { host, port, fp, auth -> PairingClient(host, port, fp, auth) },
    private val clock: Clock = Clock.systemUTC(),
    private val log: DiagnosticLog? = null,
    /** DeviceAuthenticator 에 넘기는 토큰 출처. 토큰이 없으면 null 을 돌려준다. */
    private val tokenProvider: () -> String? = { null },
) {
    // The only place the state is held: each transition replaces this value, and collectors of
    // state see the same value.
    private val _state = MutableStateFlow<PairingState>(PairingState.Idle)
    val state: StateFlow<PairingState> = _state.asStateFlow()

    /** 입력 문자열을 해석한다. 후보가 있으면 Ready, 없으면 Invalid 가 된다. */
    fun submitInput(raw: String, deviceName: String = defaultDeviceName) {
        // The first candidate becomes the primary URI and the rest keep their order as
        // alternatives, so candidates A, B, C give Ready(uri = A, alternatives = [B, C]).
        val candidates = PairingUri.parseCandidates(raw)
        _state.value =
            if (candidates.isEmpty()) PairingState.Invalid
            else PairingState.Ready(candidates.first(), deviceName, candidates.drop(1))
    }

    fun setDeviceName(name: String) {
        val current = _state.value
        // The name is trimmed here but not in submitInput, and a call outside Ready is silently
        // ignored.
        if (current is PairingState.Ready) _state.value = current.copy(deviceName = name.trim())
    }

    /** 등록을 진행한다. Ready 가 아닐 때 호출하면 아무 일도 하지 않는다. */
    fun confirm(): PairingState {
        // Outside Ready, for example a second confirm after Paired, the current state is returned
        // unchanged and no client is built.
        val ready = _state.value as? PairingState.Ready ?: return _state.value
        _state.value = PairingState.Working(ready.uri)

        // Holds the last candidate tried; it supplies the fallback fingerprint on success and goes
        // into Failed.
        var usedUri = ready.uri
        val attempts = mutableListOf<AddressAttempt>()
        val result =
            try {
                val authenticator = DeviceAuthenticator(keyProvider(), tokenProvider)
                // An empty or whitespace-only name falls back to DEFAULT_DEVICE_NAME.
                val name = ready.deviceName.ifBlank { DEFAULT_DEVICE_NAME }
                val candidates = listOf(ready.uri) + ready.alternatives

                var last: PairResult? = null
                for (uri in candidates) {
                    usedUri = uri
                    val startedAt = System.nanoTime()
                    // The URI fingerprint is handed to the client only when the URI pins the
                    // server; otherwise the client gets null.
                    val attempt = clientFactory(uri.host, uri.port, uri.fp.takeIf { uri.pinsServer }, authenticator)
                        .pair(uri, name)
                    last = attempt

                    // Wall time from the monotonic nano clock, truncated to milliseconds:
                    // 1_500_400_000 ns gives 1500.
                    val elapsedMillis = (System.nanoTime() - startedAt) / 1_000_000L
                    attempts +=
                        AddressAttempt(
                            host = uri.host,
                            port = uri.port,
                            label = (attempt as? PairResult.Failure)?.let { resultLabel(it.reason) } ?: "등록됨",
                            elapsedMillis = elapsedMillis,
                        )

                    // 주소 문제일 때만 다음 후보로 넘어간다.
                    val isAddressProblem =
                        (attempt as? PairResult.Failure)?.reason?.isAddressProblem() == true
                    // Success or any non-address failure ends the loop: CONNECT_REFUSED on A moves
                    // on to B, but CODE_EXPIRED on A stops there.
                    if (!isAddressProblem) break
                }
                last ?: PairResult.Failure(PairingFailure.CONNECT_FAILED, "no address of the host")
            } catch (error: IllegalStateException) {
                // Exceptions from the key provider, the authenticator or a client become REJECTED,
                // and any attempts recorded before the throw are kept.
                PairResult.Failure(PairingFailure.REJECTED, error.message.orEmpty())
            } catch (error: GeneralSecurityException) {
                PairResult.Failure(PairingFailure.REJECTED, error.message.orEmpty())
            }

        val next =
            when (result) {
                is PairResult.Success -> {
                    // PC가 준 지문이 비어 있으면 URI 의 지문을 쓴다.
                    val fingerprint = result.fingerprint.ifBlank { usedUri.fp }
                    val verified = usedUri.verifiedWith(fingerprint)
                    val pairing = verified.pairing(result.deviceId, clock.instant())
                    // The pairing is saved before Paired is published, so observers of Paired can
                    // rely on it being stored.
                    store.save(pairing)
                    PairingState.Paired(pairing)
                }
                is PairResult.Failure -> {
                    // 마지막으로 시도한 주소가 어느 쪽이었는지 로그에 남긴다.
                    val lastAddress = attempts.lastOrNull()
                    // Only failures are logged, with the last attempt's host:port and time, or
                    // "unknown" and 0 when no attempt was recorded.
                    log?.record(
                        "pairing",
                        lastAddress?.let { "${it.host}:${it.port}" } ?: "unknown",
                        resultLabel(result.reason),
                        lastAddress?.elapsedMillis ?: 0L,
                    )
                    PairingState.Failed(result.reason, result.message, usedUri, attempts)
                }
            }
        _state.value = next
        // The outcome is both published and returned, so the caller can read it without collecting
        // state.
        return next
    }

    fun reset() {
        _state.value = PairingState.Idle
    }

    // Only these five connection-level reasons let confirm move on to the next candidate.
    private fun PairingFailure.isAddressProblem() =
        this == PairingFailure.CONNECT_TIMEOUT || this == PairingFailure.CONNECT_REFUSED ||
            this == PairingFailure.TLS_FAILED || this == PairingFailure.CONNECT_FAILED ||
            this == PairingFailure.TIMEOUT

    /** 실패 사유를 짧은 결과 표시로 바꾼다. */
    internal fun resultLabel(reason: PairingFailure): String =
        when (reason) {
            // This when is used as an expression over the enum, so adding a PairingFailure
            // constant will not compile until it gets a label here.
            PairingFailure.CONNECT_TIMEOUT -> "응답 없음"
            PairingFailure.CONNECT_REFUSED -> "연결 거부됨"
            PairingFailure.TLS_FAILED -> "TLS 실패"
            PairingFailure.CONNECT_FAILED -> "연결 실패"
            PairingFailure.TIMEOUT -> "PC 무응답"
            PairingFailure.CODE_EXPIRED -> "코드 만료"
            PairingFailure.CODE_USED -> "이미 쓴 코드"
            PairingFailure.CODE_UNKNOWN -> "모르는 코드"
            PairingFailure.FINGERPRINT_MISMATCH -> "지문 불일치"
            PairingFailure.REJECTED -> "PC가 거부"
            PairingFailure.BAD_RESPONSE -> "규격과 다름"
            PairingFailure.SERVER_NOT_VERIFIED -> "PC 확인 실패"
            PairingFailure.LOGIN_REQUIRED -> "로그인 필요"
            PairingFailure.NOT_APPROVED -> "승인 안 됨"
            PairingFailure.ACCOUNT_MISMATCH -> "계정 불일치"
            PairingFailure.REMOTE_UNAVAILABLE -> "서버 확인 불가"
        }

    companion object {
        /**
         * Used by confirm whenever the Ready device name is blank.
         */
        const val DEFAULT_DEVICE_NAME = "Android"
    }
}

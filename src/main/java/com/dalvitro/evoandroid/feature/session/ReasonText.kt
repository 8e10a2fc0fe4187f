package com.dalvitro.evoandroid.feature.session

import com.dalvitro.evoandroid.protocol.AckReason

/**
 * ack 나 보낼 목록에 남은 사유 코드를 화면 문구로 바꾼다. 모르는 코드는 그대로 보여 준다.
 */
fun reasonText(reason: String): UiText = when (reason) {
    AckReason.RATE_LIMITED -> UiText.Res(R.string.remote_session_reason_rateLimited)
    AckReason.BUSY -> UiText.Res(R.string.remote_session_reason_busy)
    PromptEntry.ACK_TIMEOUT -> UiText.Res(R.string.remote_session_reason_ackTimeout)
    AckReason.DEVICE_REVOKED -> UiText.Res(R.string.remote_session_reason_deviceRevoked)
    AckReason.SESSION_NOT_FOUND -> UiText.Res(R.string.remote_session_reason_sessionNotFound)
    AckReason.ALREADY_RESOLVED -> UiText.Res(R.string.remote_session_reason_alreadyResolved)
    AckReason.BAD_ANSWER -> UiText.Res(R.string.remote_session_reason_badAnswer)
    AckReason.BAD_FRAME -> UiText.Res(R.string.remote_session_reason_badFrame)
    AckReason.UNKNOWN_TYPE -> UiText.Res(R.string.remote_session_reason_unknownType)
    else -> UiText.Raw(reason)
}

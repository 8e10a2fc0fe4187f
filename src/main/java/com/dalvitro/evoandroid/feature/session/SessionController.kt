package com.dalvitro.evoandroid.feature.session

import com.dalvitro.evoandroid.protocol.AckStatus
import com.dalvitro.evoandroid.protocol.ApprovalRequest
import com.dalvitro.evoandroid.protocol.ApprovalResolved
import com.dalvitro.evoandroid.protocol.DecodeResult
import com.dalvitro.evoandroid.protocol.Direction
import com.dalvitro.evoandroid.protocol.EnvelopeCodec
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** 승인 응답 프레임 id의 머리. */
const val ANSWER_FRAME_PREFIX = "answer-"

/** 보낸 것에 대한 ack를 기다리는 기본 시간(밀리초). */
const val DEFAULT_ACK_TIMEOUT_MILLIS = 10_000L

/** 모델 변경의 응답을 기다리는 기본 시간(밀리초). */
const val DEFAULT_MODEL_CHANGE_TIMEOUT_MILLIS = 10_000L

/** 대기 중인 승인 요청들을 차례로 상자에 넣는다. */
internal fun ApprovalBox.withPending(pending: List<ApprovalRequest>): ApprovalBox =
    pending.fold(this) { box, request -> box.request(request, true) }

/**
 * 승인 요청이나 승인 해결 프레임이면 상자에 반영하고, 아니면 상자를 그대로 둔다.
 */
internal fun ApprovalBox.withApprovalFrame(raw: JsonElement): ApprovalBox =
    when (val frame = EnvelopeCodec.decodeElement(raw, Direction.HOST_TO_DEVICE)) {
        is DecodeResult.Success -> when (val m = frame.frame?.message) {
            is ApprovalRequest -> request(m)
            is ApprovalResolved -> resolved(m)
            else -> this
        }
        else -> this
    }

/**
 * A duplicate ack still counts as sent, so a repeated send is not shown as failed.
 */
fun AckStatus.toPrompt(): PromptStatus =
    when (this) {
        AckStatus.ACCEPTED, AckStatus.DUPLICATE -> PromptStatus.SENT
        AckStatus.REJECTED -> PromptStatus.FAILED
    }

/** 승인에 대한 응답을 보낼 때 쓰는 프레임 id. */
fun answerFrameId(approvalId: String): String = ANSWER_FRAME_PREFIX + approvalId

/**
 * 기다리던 모델 변경이 알림으로 거절되었으면 실패로 바꾼다.
 *
 * 이유가 비어 있으면 기본 문구를 쓴다.
 */
internal fun ModelChange.refusedBy(raw: JsonObject): ModelChange {
    // Only a pending change can be refused; Idle and Failed pass through unchanged.
    if (this !is ModelChange.Pending) return this
    // With no notice reason the change stays pending, but an empty or blank reason still fails
    // with the default text.
    val reason = remoteNoticeReason(raw) ?: return this
    return ModelChange.Failed(
        if (reason.isBlank()) UiText.Res(R.string.remote_session_model_refused) else UiText.Raw(reason),
    )
}

/** 기다리던 모델 변경을 끝내고 Idle로 되돌린다. */
internal fun ModelChange.settledByModels(): ModelChange =
    if (this is ModelChange.Pending) ModelChange.Idle else this

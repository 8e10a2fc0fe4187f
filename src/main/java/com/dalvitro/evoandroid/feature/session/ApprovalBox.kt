package com.dalvitro.evoandroid.feature.session

import com.dalvitro.evoandroid.protocol.ApprovalChoice
import com.dalvitro.evoandroid.protocol.ApprovalRequest
import com.dalvitro.evoandroid.protocol.ApprovalResolved

/**
 * 한 세션의 승인 상태 모음 — 신규/해소/거절/응답 순수 로직.
 *
 * - [requests]: approvalId 로 구분되는 승인 요청 목록.
 */
data class ApprovalBox(
    val requests: List<PendingApproval> = emptyList(),
) {
    /** 미답 승인. */
    val open: List<PendingApproval> get() = requests.filter { !it.answered }

    /** 답을 기다려야 하는 승인이 있는지. */
    val hasOpen: Boolean get() = requests.any { !it.answered }

    /** approvalId 로 요청을 찾는다. */
    fun find(approvalId: String): PendingApproval? = requests.firstOrNull { it.approvalId == approvalId }

    /**
     * 승인 요청을 반영한다. 새 id 면 추가하고, 이미 있는 id 는 [reopenAnswered] 이고
     * 이미 답한 경우에만 새 요청으로 교체한다. 그 외에는 그대로 둔다.
     */
    @JvmOverloads
    fun request(request: ApprovalRequest, reopenAnswered: Boolean = false): ApprovalBox {
        val existing = find(request.approvalId)
        // Duplicate ids are ignored. An unanswered request is never replaced; an answered one is
        // replaced only with reopenAnswered.
        if (existing != null && (!reopenAnswered || !existing.answered)) return this
        val fresh = PendingApproval.from(request)
        // A replacement keeps the original position in the list.
        return if (existing == null) copy(requests = requests + fresh)
        else copy(requests = requests.toMutableList().also { it[requests.indexOf(existing)] = fresh })
    }

    /**
     * 승인 해소를 반영한다. 알 수 없는 id 나 이미 답한 건은 무시하고, 아니면 답과 응답자를
     * 기록하며 거절 사유는 지운다.
     */
    fun resolved(resolved: ApprovalResolved): ApprovalBox {
        val i = requests.indexOfFirst { it.approvalId == resolved.approvalId }
        if (i < 0) return this
        val r = requests[i]
        // The first answer wins; later resolutions change neither answer nor by.
        if (r.answered) return this
        return copy(
            requests = requests.toMutableList().also {
                it[i] = r.copy(answer = resolved.answer, by = resolved.by, rejectReason = null)
            },
        )
    }

    /**
     * 거절 신호를 반영한다. 로컬에서만 답한 건(답은 있고 응답자는 없음)만 답을 지워 다시 열고
     * 거절 사유를 기록한다. 그 외에는 무시.
     */
    fun rejected(approvalId: String, reason: String?): ApprovalBox {
        val i = requests.indexOfFirst { it.approvalId == approvalId }
        if (i < 0) return this
        val r = requests[i]
        // Only an answer with no responder, as markAnswered leaves it, can be reopened; one with
        // by set stays.
        if (r.answer == null || r.by != null) return this
        return copy(requests = requests.toMutableList().also { it[i] = r.copy(answer = null, by = null, rejectReason = reason) })
    }

    /**
     * 낙관적 답변 — 응답자 없이 답을 기록해 즉시 답한 상태로 만든다.
     * 이미 답한 건 재처리 금지.
     */
    fun markAnswered(approvalId: String, choice: ApprovalChoice): ApprovalBox {
        val i = requests.indexOfFirst { it.approvalId == approvalId }
        if (i < 0) return this
        val r = requests[i]
        // An item that already has an answer keeps it.
        if (r.answered) return this
        // by stays null so a later rejected call can still reopen this answer.
        return copy(requests = requests.toMutableList().also { it[i] = r.copy(answer = choice, by = null, rejectReason = null) })
    }
}

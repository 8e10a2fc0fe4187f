package com.dalvitro.evoandroid.feature.session

import com.dalvitro.evoandroid.protocol.ApprovalChoice
import com.dalvitro.evoandroid.protocol.ApprovalRequest
import kotlinx.serialization.json.JsonObject

/**
 * A live approval request; [options] are the verdicts this channel may send.
 */
data class PendingApproval(
    val approvalId: String,
    val tool: String,
    val input: JsonObject = JsonObject(emptyMap()),
    val reason: String? = null,
    val options: List<ApprovalChoice> = emptyList(),
    /** Set once a verdict is known. */
    val answer: ApprovalChoice? = null,
    /** Who answered: "tui", or "device:<id>" for a device. */
    val by: String? = null,
    /** Optional rejection reason. */
    val rejectReason: String? = null,
) {
    /**
     * Depends only on [answer], so a verdict with a null or unrecognised [by] still counts as
     * answered and blocks [canAnswer].
     */
    val answered: Boolean get() = answer != null

    /** Answered in the TUI. */
    val byTui: Boolean get() = by == "tui"

    /** The answering device id, when by=="device:<id>" and non-empty. */
    val byDeviceId: String?
        get() = by?.takeIf { it.startsWith("device:") }
            ?.removePrefix("device:")?.takeIf { it.isNotEmpty() }

    /** True when there are options and every offered verdict is Deny. */
    val denyOnly: Boolean
        get() = options.isNotEmpty() && options.all { it == ApprovalChoice.DENY }

    /** The choice itself when it is a PROJECT or USER scope that is offered, otherwise null. */
    fun choiceNeedingConfirmation(choice: ApprovalChoice): ApprovalChoice? =
        choice.takeIf { it == ApprovalChoice.PROJECT || it == ApprovalChoice.USER }
            ?.takeIf { options.contains(it) }

    /** True while this verdict may still be sent. */
    fun canAnswer(choice: ApprovalChoice): Boolean =
        !answered && options.contains(choice) && (!denyOnly || choice == ApprovalChoice.DENY)

    companion object {
        // Copies only the request fields. [answer], [by] and [rejectReason] keep their null
        // defaults, so a freshly built approval is unanswered and any offered option passes
        // [canAnswer].
        fun from(request: ApprovalRequest) = PendingApproval(
            approvalId = request.approvalId,
            tool = request.tool,
            input = request.input,
            reason = request.reason,
            options = request.options,
        )
    }
}

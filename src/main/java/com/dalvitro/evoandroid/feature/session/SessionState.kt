/*
 * Holds one session's view state as an immutable value, so changes produce copies. The derived
 * getters recompute from the visible transcript on every access and keep no cache. permissionMode
 * and lastResult take the last matching visible item, or null if none matches.
 */
package com.dalvitro.evoandroid.feature.session

import com.dalvitro.evoandroid.protocol.Models
import com.dalvitro.evoandroid.protocol.Status

/** 一个会话的全部视图状态。 */
data class SessionState(
    val sid: String,
    val epoch: String? = null,
    val transcript: Transcript = Transcript(),
    val outbox: PromptOutbox = PromptOutbox(),
    val approvals: ApprovalBox = ApprovalBox(),
    val connected: Boolean = false,
    val running: Boolean = false,
    val gone: Boolean = false,
    val models: Models? = null,
    val modelChange: ModelChange = ModelChange.Idle,
    val hostStatus: Status? = null,
) {
    /** 最近一条 init 携带的权限模式。 */
    val permissionMode: String? get() = items.filterIsInstance<TranscriptItem.Init>().lastOrNull()?.permissionMode
    /**
     * permissionMode, isEmpty and lastResult all read through this, so they only ever see visible
     * entries.
     */
    val items: List<TranscriptItem> get() = transcript.visible
    /**
     * Based on visible items only, not on the outbox or approvals.
     */
    val isEmpty: Boolean get() = items.isEmpty()

    /** 是否有尚未处理的审批。 */
    val awaitingApproval: Boolean get() = approvals.hasOpen

    /** 可见条目中最近的一条 result。 */
    val lastResult: TranscriptItem.Result?
        get() = items.filterIsInstance<TranscriptItem.Result>().lastOrNull()
}

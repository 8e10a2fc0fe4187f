package com.dalvitro.evoandroid.feature.session

/**
 * 받은 글의 dispatch/orchestrator 구간에서 떼어 낸 요청.
 *
 * 말풍선의 글로 그리지 않고 카드로 따로 보인다.
 */
data class ReceivedRequest(
    val kind: String,                 // "dispatch" | "orchestrator"
    val id: String?,
    val requestKind: String?,
    val from: String?,                // 보낸이
    val workgroup: String?,
    val at: String?,
    val title: String?,
    val links: List<ReceivedLink>,
    val body: String,
)

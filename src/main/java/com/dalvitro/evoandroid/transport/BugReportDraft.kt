package com.dalvitro.evoandroid.transport

/**
 * 버그 제보 draft. [includeDiagnostics]는 opt-in 토글(기본 OFF)이다.
 * 본문이 비어 있으면([canSend] false) 전송하지 않는다.
 */
data class BugReportDraft(
    val kind: BugReportKind = BugReportKind.BUG,
    val text: String = "",
    val includeDiagnostics: Boolean = false,
    val dedupKey: String,
) {
    /**
     * isNotBlank means whitespace-only text also keeps the draft unsendable.
     */
    val canSend: Boolean get() = text.isNotBlank()
}

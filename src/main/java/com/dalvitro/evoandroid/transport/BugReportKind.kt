package com.dalvitro.evoandroid.transport

/**
 * 버그 제보 종류. [wire]는 전송에 쓰는 값이다.
 */
enum class BugReportKind(val wire: String) {
    /**
     * Only the wire strings are sent, so constant names can change without affecting them.
     */
    BUG("bug"),
    IMPROVEMENT("improvement"),
}

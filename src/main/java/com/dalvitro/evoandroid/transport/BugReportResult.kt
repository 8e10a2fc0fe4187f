/*
 * Closed set of outcomes for sending a bug report; being sealed, an exhaustive when must cover all
 * six objects.
 */
package com.dalvitro.evoandroid.transport

/**
 * 버그 제보 송신 결과.
 */
sealed interface BugReportResult {
    data object Sent : BugReportResult

    data object AccountPending : BugReportResult

    data object RateLimited : BugReportResult

    data object Offline : BugReportResult

    data object Unavailable : BugReportResult

    data object Failed : BugReportResult
}

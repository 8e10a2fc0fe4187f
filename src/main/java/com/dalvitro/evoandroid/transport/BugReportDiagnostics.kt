package com.dalvitro.evoandroid.transport

/** Device context a user may attach to a bug report. */
data class BugReportDiagnostics(
    val appVersion: String,
    val os: String,
)

package com.dalvitro.evoandroid

import android.os.Build
import com.dalvitro.evoandroid.transport.BugReportClient
import com.dalvitro.evoandroid.transport.BugReportDiagnostics

/**
 * Where bug reports are sent, and the build information attached to them.
 */
internal object BugReportEndpoint {
    /**
     * A usable endpoint, or null when the URL is not an https one, so that no report is sent
     * over a cleartext scheme.
     */
    fun resolve(raw: String): String? =
        raw.trim().takeIf { it.startsWith("https://") }

    /**
     * Read from the build config on each access; null when it is not https, which also makes
     * client() return null.
     */
    val baseUrl: String?
        get() = resolve(BuildConfig.BUG_REPORT_URL)

    fun client(): BugReportClient? = baseUrl?.let { BugReportClient(baseUrl = it) }

    /**
     * For example "Android 14 (API 34)".
     */
    fun diagnostics(): BugReportDiagnostics = BugReportDiagnostics(
        appVersion = BuildConfig.VERSION_NAME,
        os = "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
    )
}

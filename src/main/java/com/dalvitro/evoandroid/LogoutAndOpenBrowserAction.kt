/*
 * Logs out, calls onClose, restarts sessions, then opens any returned URL in the browser.
 */
package com.dalvitro.evoandroid

import android.content.Context

suspend fun logoutAndOpenBrowserAction(
    viewModel: AppViewModel,
    onClose: () -> Unit,
    context: Context,
) {
    val url = viewModel.logout()
    onClose()
    viewModel.restartSessions()
    url?.let { AccountLogin.openBrowser(context, it) }
}

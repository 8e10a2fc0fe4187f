/*
 * Logs out, restarts sessions, and opens any returned URL in the browser.
 */
package com.dalvitro.evoandroid

import android.content.Context

suspend fun appScreenLogoutAction(viewModel: AppViewModel, context: Context) {
    val url = viewModel.logout()
    viewModel.restartSessions()
    url?.let { AccountLogin.openBrowser(context, it) }
}

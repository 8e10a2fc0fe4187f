/*
 * Starts another-account login, calls onClose, then opens any returned URL in the browser.
 */
package com.dalvitro.evoandroid

import android.content.Context

suspend fun loginAsAnotherAction(
    viewModel: AppViewModel,
    onClose: () -> Unit,
    context: Context,
) {
    val url = viewModel.startLoginAsAnother()
    onClose()
    url?.let { AccountLogin.openBrowser(context, it) }
}

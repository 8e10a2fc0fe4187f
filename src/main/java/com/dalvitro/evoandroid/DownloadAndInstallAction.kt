/*
 * Reports a Downloading state first, then awaits downloadAndInstall with newer and reports the
 * state it returns, so the caller sees progress before the outcome.
 */
package com.dalvitro.evoandroid

import android.content.Context

suspend fun downloadAndInstallAction(
    onInstall: (InstallState) -> Unit,
    context: Context,
    viewModel: AppViewModel,
    newer: String,
) {
    onInstall(
        InstallState.Downloading(
            context.getString(R.string.remote_main_update_hashList),
        ),
    )
    onInstall(downloadAndInstall(viewModel, context, newer))
}

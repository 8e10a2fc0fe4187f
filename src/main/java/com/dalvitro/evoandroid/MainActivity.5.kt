package com.dalvitro.evoandroid

import android.content.Context
import com.dalvitro.evoandroid.feature.deviceinfo.UpdateDownloader
import com.dalvitro.evoandroid.feature.deviceinfo.text
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun launchLogin(
    scope: CoroutineScope,
    viewModel: AppViewModel,
    context: Context,
) {
    // Tied to the caller's scope, so cancelling it drops a pending login.
    scope.launch {
        // The browser opens only when startLogin returns a URL; a null result opens nothing.
        viewModel.startLogin()?.let { url -> AccountLogin.openBrowser(context, url) }
    }
}

// Downloads the newer APK into the installer's directory and hands it to the system installer.
private suspend fun downloadAndInstall(
    viewModel: AppViewModel,
    context: Context,
    newer: String,
): InstallState = when (val result = viewModel.downloadUpdate(newer, ApkInstaller.downloadDir(context))) {
    is UpdateDownloader.Result.Success -> if (ApkInstaller.install(context, result)) {
        InstallState.Launched
    } else {
        // A false install result gets the install-blocked message, not a download failure reason.
        InstallState.Failed(context.getString(R.string.remote_main_update_installBlocked))
    }
    is UpdateDownloader.Result.Failure -> InstallState.Failed(result.reason.text(context.resources))
}

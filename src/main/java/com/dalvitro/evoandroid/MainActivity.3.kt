package com.dalvitro.evoandroid

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.dalvitro.evoandroid.feature.deviceinfo.DeviceInfo
import com.dalvitro.evoandroid.feature.deviceinfo.UpdateCheck
import com.dalvitro.evoandroid.feature.pairing.DiagnosticEntry
import com.dalvitro.evoandroid.feature.pairing.PairingState
import com.dalvitro.evoandroid.feature.session.SessionState
import com.dalvitro.evoandroid.feature.sessions.SessionsState
import com.dalvitro.evoandroid.security.Pairing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readPairingState(pairingState: State<PairingState>) = pairingState.value
private fun readSessionsState(sessionsState: State<SessionsState>) = sessionsState.value
private fun readSessionState(sessionState: State<SessionState>) = sessionState.value
private fun readLoginState(loginState: State<LoginState>) = loginState.value
private fun readPaired(paired: MutableState<Pairing?>) = paired.value
private fun writePaired(paired: MutableState<Pairing?>, pairing: Pairing?) {
    paired.value = pairing
}
private fun writeOpenSid(openSid: MutableState<String?>, sid: String?) {
    openSid.value = sid
}
private fun readOpenSid(openSid: MutableState<String?>) = openSid.value
private fun readDeviceInfo(deviceInfo: MutableState<DeviceInfo?>) = deviceInfo.value
private fun writeDeviceInfo(deviceInfo: MutableState<DeviceInfo?>, info: DeviceInfo?) {
    deviceInfo.value = info
}
private fun readShowSettings(showSettings: MutableState<Boolean>) = showSettings.value
private fun writeShowSettings(showSettings: MutableState<Boolean>, shown: Boolean) {
    showSettings.value = shown
}
private fun readShowPairing(showPairing: MutableState<Boolean>) = showPairing.value
private fun writeShowPairing(showPairing: MutableState<Boolean>, shown: Boolean) {
    showPairing.value = shown
}
private fun readDiagnostics(diagnostics: MutableState<List<DiagnosticEntry>>) = diagnostics.value
private fun writeDiagnostics(diagnostics: MutableState<List<DiagnosticEntry>>, list: List<DiagnosticEntry>) {
    diagnostics.value = list
}
private fun readWatchEnabled(watchEnabled: MutableState<Boolean>) = watchEnabled.value
private fun writeWatchEnabled(watchEnabled: MutableState<Boolean>, enabled: Boolean) {
    watchEnabled.value = enabled
}
private fun readHideThinking(hideThinking: MutableState<Boolean>) = hideThinking.value
private fun writeHideThinking(hideThinking: MutableState<Boolean>, hide: Boolean) {
    hideThinking.value = hide
}
private fun readHideTools(hideTools: MutableState<Boolean>) = hideTools.value
private fun writeHideTools(hideTools: MutableState<Boolean>, hide: Boolean) {
    hideTools.value = hide
}
private fun readUpdate(update: MutableState<UpdateCheck?>) = update.value
private fun writeUpdate(update: MutableState<UpdateCheck?>, check: UpdateCheck?) {
    update.value = check
}
private fun readForgetMessage(forgetMessage: MutableState<Int?>) = forgetMessage.value
private fun writeForgetMessage(forgetMessage: MutableState<Int?>, message: Int?) {
    forgetMessage.value = message
}
private fun readInstall(install: MutableState<InstallState>) = install.value
private fun writeInstall(install: MutableState<InstallState>, state: InstallState) {
    install.value = state
}
private fun readConfirmExit(confirmExit: MutableState<Boolean>) = confirmExit.value
private fun writeConfirmExit(confirmExit: MutableState<Boolean>, confirm: Boolean) {
    confirmExit.value = confirm
}

// Returns the message to show when forgetting the key needs attention, otherwise null.
private fun forgetDevice(viewModel: AppViewModel, fp: String? = null): Int? {
    val outcome = viewModel.forgetDevice(fp)
    // Only outcomes flagged as needing attention yield a message id; null tells the caller there
    // is nothing to show.
    return if (outcome.needsAttention) R.string.remote_main_forgetKeyFailed else null
}
private fun launchInScope(
    scope: CoroutineScope,
    viewModel: AppViewModel,
    context: Context,
) {
    // The returned job is not kept, so the task ends only when it completes or the scope is
    // cancelled.
    scope.launch { appScreenTask(viewModel, context) }
}

private fun pairedTask(viewModel: AppViewModel, paired: MutableState<Pairing?>) {
    viewModel.loadSessions()
    // Sessions are requested first, then the pairing is read from storage when the coroutine runs,
    // not when it was launched.
    writePaired(paired, viewModel.stored())
}

private fun onPairedLaunch(
    scope: CoroutineScope,
    viewModel: AppViewModel,
    paired: MutableState<Pairing?>,
) {
    // The launched job is not kept, so the task ends only when it completes or the scope is
    // cancelled.
    scope.launch { pairedTask(viewModel, paired) }
}

private fun onForgetDevice(
    viewModel: AppViewModel,
    info: DeviceInfo,
    forgetMessage: MutableState<Int?>,
    deviceInfo: MutableState<DeviceInfo?>,
    paired: MutableState<Pairing?>,
    watchEnabled: MutableState<Boolean>,
) {
    // Always overwritten, so a successful forget (null) clears any earlier failure message.
    writeForgetMessage(forgetMessage, forgetDevice(viewModel, info.fingerprint))
    writeDeviceInfo(deviceInfo, null)
    // Read back from storage rather than set to null, so the screen shows whatever pairing is
    // still stored whether or not the forget succeeded.
    writePaired(paired, viewModel.stored())
    // Read back from the view model after the forget instead of keeping the value held before it.
    writeWatchEnabled(watchEnabled, viewModel.watchEnabled())
}

private fun onForgetRegistered(
    viewModel: AppViewModel,
    registered: Pairing,
    forgetMessage: MutableState<Int?>,
    paired: MutableState<Pairing?>,
    deviceInfo: MutableState<DeviceInfo?>,
    watchEnabled: MutableState<Boolean>,
) {
    // Same steps as onForgetDevice, but keyed by the registered pairing's fp rather than the
    // device info's fingerprint.
    writeForgetMessage(forgetMessage, forgetDevice(viewModel, registered.fp))
    writePaired(paired, viewModel.stored())
    writeDeviceInfo(deviceInfo, null)
    writeWatchEnabled(watchEnabled, viewModel.watchEnabled())
}

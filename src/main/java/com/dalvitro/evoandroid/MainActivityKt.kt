package com.dalvitro.evoandroid

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.dalvitro.evoandroid.feature.deviceinfo.DeviceInfo
import com.dalvitro.evoandroid.feature.deviceinfo.DeviceInfoScreen
import com.dalvitro.evoandroid.feature.deviceinfo.UpdateCheck
import com.dalvitro.evoandroid.feature.pairing.DiagnosticEntry
import com.dalvitro.evoandroid.feature.pairing.PairingScreen
import com.dalvitro.evoandroid.feature.pairing.PairingState
import com.dalvitro.evoandroid.feature.session.SessionScreen
import com.dalvitro.evoandroid.feature.session.SessionState
import com.dalvitro.evoandroid.feature.sessions.HostEntry
import com.dalvitro.evoandroid.feature.sessions.SessionsScreen
import com.dalvitro.evoandroid.feature.sessions.SessionsState
import com.dalvitro.evoandroid.ui.EvoNavBar
import com.dalvitro.evoandroid.ui.NavTab

@Composable
fun AppScreen(
    deepLink: String?,
    viewModel: AppViewModel,
    loginRedirect: String? = null,
    onLoginHandled: () -> Unit = {},
) {
    val state by viewModel.pairing.collectAsState()
    val sessionsState by viewModel.sessionsFlow.collectAsState()
    val sessionState by viewModel.openSessionFlow.collectAsState()
    val login by viewModel.login.collectAsState()
    val scope = rememberCoroutineScope()

    var paired by remember { mutableStateOf(viewModel.stored()) }
    var openSid by remember { mutableStateOf<String?>(null) }
    var info by remember { mutableStateOf<DeviceInfo?>(null) }
    // Whether the Settings route is showing.
    var showSettings by remember { mutableStateOf(false) }
    // Re-pairing a station from inside the signed-in app.
    var addingStation by remember { mutableStateOf(false) }
    var diagnostics by remember { mutableStateOf(listOf<DiagnosticEntry>()) }
    var watchEnabled by remember { mutableStateOf(viewModel.watchEnabled()) }
    // Reloaded from prefs whenever Settings is reopened.
    var hideThinking by remember { mutableStateOf(viewModel.hideThinking()) }
    var hideTools by remember { mutableStateOf(viewModel.hideTools()) }
    var update by remember { mutableStateOf<UpdateCheck?>(null) }
    var forgetMessage by remember { mutableStateOf<Int?>(null) }
    var install by remember { mutableStateOf<InstallState>(InstallState.Idle) }

    // Keyed on viewModel so every nav bar gets the same lambda across recompositions. Each opening
    // reloads diagnostics and both hide flags, and clears any earlier update check.
    val openSettings: () -> Unit = remember(viewModel) {
        {
            diagnostics = viewModel.diagnostics()
            hideThinking = viewModel.hideThinking()
            hideTools = viewModel.hideTools()
            update = null
            // The stored switch is replaced with whatever `syncWatchService()` reports.
            watchEnabled = viewModel.syncWatchService()
            showSettings = true
        }
    }

    // Whether the back-press confirmation dialog is showing.
    var confirmExit by remember { mutableStateOf(false) }
    // Null when the context is not an Activity, and then confirming exit does nothing.
    val activity = LocalContext.current as? Activity

    LaunchedEffect(Unit) {
        viewModel.load()
        paired = viewModel.stored()
        viewModel.refreshLoginState()
        watchEnabled = viewModel.syncWatchService()
    }
    // Each new non-null link is submitted as pairing input, and null is ignored.
    LaunchedEffect(deepLink) {
        if (deepLink != null) viewModel.submitInput(deepLink)
    }
    // Complete the sign-in when the login redirect arrives.
    LaunchedEffect(loginRedirect) {
        val url = loginRedirect ?: return@LaunchedEffect
        val result = viewModel.completeLogin(url)
        // Called whether or not the sign-in succeeded.
        onLoginHandled()
        // On a successful sign-in, restart sessions for the already-enrolled host.
        if (result is LoginState.LoggedIn && viewModel.stored() != null) {
            viewModel.restartSessions()
        }
    }
    // Keyed on `paired`, so every change of the paired host starts sessions, and clearing it to
    // null stops them.
    LaunchedEffect(paired) {
        if (paired != null) viewModel.startSessions() else viewModel.stopSessions()
    }

    val current = paired
    // Every enrolled host, re-read whenever the paired host changes.
    val allHosts = remember(current) { viewModel.storedHosts() }
    // Routes are tried in a fixed order (Settings, sign-in gate, Device Info, station, pairing
    // editor). Each route returns early, so only one route composes and only its BackHandler is
    // registered.
    if (showSettings) {
        SettingsRoute(
            viewModel = viewModel,
            login = login,
            watchEnabled = watchEnabled,
            onWatchEnabledChange = { watchEnabled = it },
            hideThinking = hideThinking,
            onHideThinkingChange = { on -> hideThinking = viewModel.setHideThinking(on) },
            hideTools = hideTools,
            onHideToolsChange = { on -> hideTools = viewModel.setHideTools(on) },
            diagnostics = diagnostics,
            onDiagnosticsChange = { diagnostics = it },
            update = update,
            onUpdateChange = { update = it },
            install = install,
            onInstallChange = { install = it },
            onBack = { showSettings = false },
            scope = scope,
        )
        // Settings replaces every other route, including the sign-in gate.
        return
    }
    // Not signed in yet: show the sign-in gate.
    if (login !is LoginState.LoggedIn) {
        // Pre-login destination; tapping Settings in the bottom nav opens the
        // Settings route.
        val context = LocalContext.current
        Column(Modifier.fillMaxSize()) {
            if (login is LoginState.PendingApproval) {
                PendingApprovalScreen(
                    onRetry = { launchLogin(scope, viewModel, context) },
                    onCancel = { cancelPendingLogin(scope, viewModel, context) },
                    modifier = Modifier.weight(1f),
                )
            } else {
                LoginGateScreen(
                    state = login,
                    issuer = viewModel.issuer,
                    onIssuer = { viewModel.selectIssuer(it) },
                    onLogin = { launchLogin(scope, viewModel, context) },
                    modifier = Modifier.weight(1f),
                )
            }
            EvoNavBar(
                active = NavTab.HOME,
                onSelect = { tab -> if (tab == NavTab.SETTINGS) openSettings() },
            )
        }
        // Back on the gate asks for confirmation instead of leaving at once.
        BackHandler { confirmExit = true }
        if (confirmExit) {
            ExitConfirmDialog(
                onDismiss = { confirmExit = false },
                onConfirm = { activity?.finish() },
            )
        }
        return
    }

    // Device Info is shown before the station routing.
    val deviceInfo = info
    // Device Info needs a paired host. If `paired` becomes null while `info` is still set, this
    // route is skipped.
    if (current != null && deviceInfo != null) {
        DeviceInfoScreen(
            info = deviceInfo,
            modifier = Modifier.fillMaxSize(),
            onBack = { info = null },
            onForgetHost = {
                forgetDevice(viewModel, deviceInfo, { forgetMessage = it }, { info = it }, { paired = it }, { watchEnabled = it })
            },
        )
        // Back closes Device Info.
        BackHandler { info = null }
        return
    }

    // While a pairing is Working, or while a station is being added, the pairing editor is shown
    // even though a host is already paired.
    if (current != null && !addingStation && state !is PairingState.Working) {
        val sid = openSid
        if (sid == null) {
            Column(Modifier.fillMaxSize()) {
                Box(Modifier.weight(1f)) {
                    SessionsScreen(
                        state = sessionsState ?: SessionsState(),
                        onOpen = { session -> viewModel.openSession(session.sid); openSid = session.sid },
                        onRetry = { viewModel.currentSessions()?.reconnect() },
                        modifier = Modifier.fillMaxSize(),
                        hosts = allHosts.map {
                            // The host whose fp matches the paired host is marked as current.
                            HostEntry(it.fp, it.hostName, "", it.fp == current.fp)
                        },
                        onSelectHost = { host ->
                            viewModel.selectHost(host.fp)
                            paired = viewModel.stored()
                            openSid = null
                        },
                        onForgetHost = {
                            forgetHost(viewModel, current, { forgetMessage = it }, { paired = it }, { info = it }, { watchEnabled = it })
                        },
                        onAddStation = { viewModel.reset(); addingStation = true },
                        onDeviceInfo = { info = viewModel.deviceInfo() },
                    )
                }
                EvoNavBar(
                    active = NavTab.HOME,
                    onSelect = { tab -> if (tab == NavTab.SETTINGS) openSettings() },
                )
            }
        } else {
            // Until the session flow emits, an empty state for this sid is shown.
            val s = sessionState ?: SessionState(sid)
            SessionScreen(
                state = s,
                modifier = Modifier.fillMaxSize(),
                onRetry = { viewModel.currentSession()?.requestResync() },
                onSend = { viewModel.currentSession()?.submit(it) },
                onRetryLast = { viewModel.currentSession()?.retry(it) },
                onAnswer = { id, choice -> viewModel.currentSession()?.answer(id, choice) },
                onInterrupt = { viewModel.currentSession()?.interrupt() },
                onChangeModel = { viewModel.currentSession()?.changeModel(it) },
                onDismissModelError = { viewModel.currentSession()?.dismissModelError() },
                hideThinking = hideThinking,
                hideTools = hideTools,
            )
            // Back closes the session and returns to the session list.
            BackHandler { viewModel.closeSession(); openSid = null }
        }
        return
    }

    // Only reachable on the pairing route. The message is a string resource id set by the forget
    // callbacks, and dismissing it clears the id.
    forgetMessage?.let { message ->
        AlertDialog(
            onDismissRequest = { forgetMessage = null },
            confirmButton = {
                TextButton(onClick = { forgetMessage = null }) {}
            },
            title = {},
            text = { Text(stringResource(message)) },
        )
    }

    // Back on the pairing screen asks whether to exit.
    BackHandler { confirmExit = true }
    if (confirmExit) {
        ExitConfirmDialog(
            onDismiss = { confirmExit = false },
            onConfirm = { activity?.finish() },
        )
    }

    // Pairing editor; back (only when already paired) returns to the dashboard.
    Column(Modifier.fillMaxSize()) {
        PairingScreen(
            state = state,
            onSubmitInput = viewModel::submitInput,
            onDeviceNameChange = viewModel::setDeviceName,
            onPair = { beginPairing(scope, viewModel, { paired = it }) },
            onForgetUnverifiedHost = viewModel::reset,
            onContinueToSessions = { pairing ->
                viewModel.restartSessions()
                paired = pairing
                addingStation = false
            },
            modifier = Modifier.weight(1f),
            onBack = if (current != null) { { viewModel.reset(); addingStation = false } } else null,
        )
        EvoNavBar(
            active = NavTab.HOME,
            onSelect = { tab -> if (tab == NavTab.SETTINGS) openSettings() },
        )
    }
}

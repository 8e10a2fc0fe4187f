/*
 * Routes each incoming intent into two Compose-observed fields, a pairing input and a login
 * redirect, and on creation syncs the scheduled update check and runs an update announcement that
 * may auto-install a newer version or post a notice, asking for the notification permission first
 * when needed. AppScreen collects the view model's pairing, sessions, open-session and login flows
 * and, on each recomposition, shows exactly one destination in a fixed priority order, returning
 * early after each: Settings, the sign-in gate, Device Info, the sessions dashboard or an open
 * session, and finally the pairing editor. Its remembered state (paired host, open session id,
 * device info, settings flags) is written by callbacks and by top-level helpers that receive the
 * MutableState holders directly. SettingsRoute keeps its switches in local state seeded from the
 * view model, and it re-reads the notification permission on every resume. downloadAndInstall
 * turns a download result into an InstallState.
 */
package com.dalvitro.evoandroid

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.exclude
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.lifecycleScope
import com.dalvitro.evoandroid.feature.deviceinfo.DeviceInfo
import com.dalvitro.evoandroid.feature.deviceinfo.DeviceInfoScreen
import com.dalvitro.evoandroid.feature.deviceinfo.UpdateCheck
import com.dalvitro.evoandroid.feature.deviceinfo.UpdateDownloader
import com.dalvitro.evoandroid.feature.deviceinfo.text
import com.dalvitro.evoandroid.feature.pairing.DiagnosticEntry
import com.dalvitro.evoandroid.feature.pairing.PairingScreen
import com.dalvitro.evoandroid.feature.pairing.PairingState
import com.dalvitro.evoandroid.feature.session.SessionScreen
import com.dalvitro.evoandroid.feature.session.SessionState
import com.dalvitro.evoandroid.feature.sessions.HostEntry
import com.dalvitro.evoandroid.feature.sessions.SessionsScreen
import com.dalvitro.evoandroid.feature.sessions.SessionsState
import com.dalvitro.evoandroid.security.Pairing
import com.dalvitro.evoandroid.ui.EvoNavBar
import com.dalvitro.evoandroid.ui.EvoTheme
import com.dalvitro.evoandroid.ui.NavTab
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Single-activity host: owns the AppViewModel and shows the App screen. */
class MainActivity : ComponentActivity() {

    /**
     * The viewModels() delegate scopes the view model to this activity, so it outlives recreation
     * after a configuration change while the composition state below does not.
     */
    private val viewModel: AppViewModel by viewModels()
    /**
     * Held as Compose state so that a write from route() recomposes AppScreen; with the default
     * structural equality, writing the same string again causes no recomposition.
     */
    private var deepLink by mutableStateOf<String?>(null)
    // Login redirect taken from an incoming link; cleared once the screen has used it.
    private var loginRedirect by mutableStateOf<String?>(null)

    /**
     * enableEdgeToEdge runs before super.onCreate, and route runs before setContent, so the first
     * composition already sees the launch intent's link and redirect.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        route(intent)
        // Sync the scheduled update check with the auto-download setting.
        UpdateScheduler.sync(this, viewModel.autoDownloadEnabled())
        // Runs in lifecycleScope, so it is cancelled when the activity is destroyed; it starts
        // again on every onCreate, including recreation.
        lifecycleScope.launch { announceUpdate() }
        setContent {
            EvoTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    // Pads by the safe-drawing insets minus the IME insets, so the on-screen
                    // keyboard does not shrink this outer box.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .windowInsetsPadding(WindowInsets.safeDrawing.exclude(WindowInsets.ime))
                            // Small constant pad at the top.
                            .padding(top = 8.dp)
                    ) {
                        // The trailing lambda clears loginRedirect once AppScreen has used it; the
                        // effect keyed on it then restarts with null and returns at once.
                        AppScreen(deepLink, viewModel, loginRedirect) { loginRedirect = null }
                    }
                }
            }
        }
    }

    // Update check run once when the app opens: auto-installs if its setting is on,
    // and/or posts an update notice. Both follow the user's settings.
    private var pendingNoticeVersion: String? = null
    /**
     * Registered in a field initializer, which runs before the activity is started, as
     * registerForActivityResult requires.
     */
    private val askNotifyPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) {
        // Granted or denied, post now if there's a version to notify.
        pendingNoticeVersion?.let { viewModel.postUpdateNotice(it) }
        // Cleared after posting, so a later permission result cannot post the same version again.
        pendingNoticeVersion = null
    }

    /**
     * Makes two separate decisions from one update check: the auto-install path and the notice
     * path both use the same result, and either one, both or neither may act.
     */
    private suspend fun announceUpdate() {
        // newerVersion may be null; what follows then depends on how versionToAutoInstall and
        // updateVersionToNotify treat it.
        val newer = viewModel.checkForUpdate().newerVersion

        // Auto-install the newer version if the setting allows it.
        viewModel.versionToAutoInstall(newer)?.let {
            // The version is marked before the download starts, and the InstallState returned by
            // downloadAndInstall is not used here.
            viewModel.markAutoInstalled(it)
            downloadAndInstall(viewModel, this, it)
        }

        // Heads-up update notice (independent of auto-install).
        if (viewModel.updateNotifyEnabled()) {
            val notifyVer = viewModel.updateVersionToNotify()
            // Three outcomes: NONE does nothing, POST posts at once, and ASK_PERMISSION defers the
            // post to the permission callback above.
            when (UpdateNotice.step(notifyVer, needsNotificationPermission(this), viewModel.updatePermissionAsked())) {
                UpdateNotice.Step.NONE -> {}
                // The !! relies on UpdateNotice.step returning POST only when a version to notify
                // exists.
                UpdateNotice.Step.POST -> viewModel.postUpdateNotice(notifyVer!!)
                UpdateNotice.Step.ASK_PERMISSION -> {
                    // Recorded before the permission prompt launches, so the next call to step is
                    // told the prompt has already been shown.
                    viewModel.markUpdatePermissionAsked()
                    pendingNoticeVersion = notifyVer
                    // The result comes back in askNotifyPermission, which posts
                    // pendingNoticeVersion whether the user grants or denies.
                    askNotifyPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
            }
        }
    }

    // A pairing or login link can arrive while the app is already open.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent, so later calls to getIntent return this link and not the
        // launch intent.
        setIntent(intent)
        route(intent)
    }

    /**
     * Both fields are overwritten on every intent; an intent that carries neither link sets both
     * to null, which clears an earlier value.
     */
    private fun route(intent: Intent?) {
        loginRedirect = DeepLink.loginRedirect(intent?.action, intent?.dataString)
        deepLink = DeepLink.pairingInput(intent?.action, intent?.dataString)
    }
}

/**
 * The default null loginRedirect and no-op onLoginHandled let callers use this screen without the
 * login-redirect path.
 */
@Composable
fun AppScreen(
    deepLink: String?,
    viewModel: AppViewModel,
    loginRedirect: String? = null,
    onLoginHandled: () -> Unit = {},
) {
    // collectAsState subscribes to each flow, so any new emission recomposes this screen and may
    // change which branch is shown.
    val state by viewModel.pairing.collectAsState()
    val sessionsState by viewModel.sessionsFlow.collectAsState()
    val sessionState by viewModel.openSessionFlow.collectAsState()
    val login by viewModel.login.collectAsState()
    val scope = rememberCoroutineScope()

    // Kept as a holder, not only a delegate, so that helpers such as onForgetDevice can write it.
    // It is seeded from stored() before load() runs and re-read after load().
    val pairedState = remember { mutableStateOf(viewModel.stored()) }
    var paired by pairedState
    // A null value shows the sessions dashboard; a session id shows SessionScreen for that
    // session.
    var openSid by remember { mutableStateOf<String?>(null) }
    val infoState = remember { mutableStateOf<DeviceInfo?>(null) }
    var info by infoState
    // Whether the Settings route is showing.
    var showSettings by remember { mutableStateOf(false) }
    // Re-pairing a station from inside the signed-in app.
    var addingStation by remember { mutableStateOf(false) }
    // A snapshot taken when Settings opens, replaced after the entries are cleared; it is not a
    // live view.
    var diagnostics by remember { mutableStateOf(listOf<DiagnosticEntry>()) }
    val watchEnabledState = remember { mutableStateOf(viewModel.watchEnabled()) }
    var watchEnabled by watchEnabledState
    // Reloaded from prefs whenever Settings is reopened.
    var hideThinking by remember { mutableStateOf(viewModel.hideThinking()) }
    var hideTools by remember { mutableStateOf(viewModel.hideTools()) }
    var update by remember { mutableStateOf<UpdateCheck?>(null) }
    // Holds a string resource id for the forget-failure dialog, or null when no dialog is pending.
    val forgetMessageState = remember { mutableStateOf<Int?>(null) }
    var forgetMessage by forgetMessageState
    // Kept here rather than in SettingsRoute, so an install in progress keeps its state when
    // Settings is closed and reopened.
    var install by remember { mutableStateOf<InstallState>(InstallState.Idle) }

    // Remembered per viewModel so the same lambda is reused across recompositions; it captures the
    // state holders behind the delegates, so its writes reach the current state.
    val openSettings: () -> Unit = remember(viewModel) {
        {
            diagnostics = viewModel.diagnostics()
            hideThinking = viewModel.hideThinking()
            hideTools = viewModel.hideTools()
            // Reset to null so Settings shows no stale result until the check launched in
            // SettingsRoute reports a new one.
            update = null
            // syncWatchService returns the flag that the switch shows, so the display follows the
            // service state at the moment Settings opens.
            watchEnabled = viewModel.syncWatchService()
            showSettings = true
        }
    }

    // Whether the back-press confirmation dialog is showing.
    var confirmExit by remember { mutableStateOf(false) }
    // Null when the context is not an Activity; confirming exit then does nothing.
    val activity = LocalContext.current as? Activity

    // Keyed on Unit, so it runs once while AppScreen stays in the composition; paired is re-read
    // after load() because the seed above was taken before it.
    LaunchedEffect(Unit) {
        viewModel.load()
        paired = viewModel.stored()
        viewModel.refreshLoginState()
        watchEnabled = viewModel.syncWatchService()
    }
    LaunchedEffect(deepLink) {
        // Each new non-null deep link is submitted as pairing input; the same link repeated is not
        // submitted again while it stays unchanged.
        if (deepLink != null) viewModel.submitInput(deepLink)
    }
    // Complete the sign-in when the login redirect arrives.
    LaunchedEffect(loginRedirect) {
        // A null redirect, including the null written by onLoginHandled, ends the effect without
        // doing anything.
        val url = loginRedirect ?: return@LaunchedEffect
        val result = viewModel.completeLogin(url)
        // Called whatever the result, so a failed redirect is consumed and is not retried.
        onLoginHandled()
        // On a successful sign-in, restart sessions for the already-enrolled host.
        if (result is LoginState.LoggedIn && viewModel.stored() != null) {
            // Restarts sessions only if a host is already enrolled; with no host, there is nothing
            // to restart.
            viewModel.restartSessions()
        }
    }
    // Each change of paired starts or stops sessions, so forgetting the last host, which makes
    // stored() null, stops them.
    LaunchedEffect(paired) {
        if (paired != null) viewModel.startSessions() else viewModel.stopSessions()
    }

    val current = paired
    // Every enrolled host, re-read whenever the paired host changes.
    val allHosts = remember(current) { viewModel.storedHosts() }
    // Settings comes first, so it is reachable before sign-in and covers every other destination
    // while it is shown.
    if (showSettings) {
        SettingsRoute(
            viewModel = viewModel,
            loginState = login,
            watchEnabled = watchEnabled,
            onWatchEnabled = { watchEnabled = viewModel.setWatchEnabled(it) },
            hideThinking = hideThinking,
            onHideThinking = { on -> hideThinking = viewModel.setHideThinking(on) },
            hideTools = hideTools,
            onHideTools = { on -> hideTools = viewModel.setHideTools(on) },
            diagnostics = diagnostics,
            onDiagnostics = { diagnostics = it },
            update = update,
            onUpdate = { update = it },
            install = install,
            onInstall = { install = it },
            onClose = { showSettings = false },
            scope = scope,
        )
        return
    }
    // Not signed in yet: show the sign-in gate.
    if (login !is LoginState.LoggedIn) {
        // Pre-login destination; tapping Settings in the bottom nav opens the
        // Settings route.
        val context = LocalContext.current
        // weight(1f) gives the login content all the height left above the navigation bar.
        Column(Modifier.fillMaxSize()) {
            if (login is LoginState.PendingApproval) {
                PendingApprovalScreen(
                    onRecheck = { launchLogin(scope, viewModel, context) },
                    onLogout = { launchLogout(scope, viewModel, context) },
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
            // Only the Settings tab reacts here; Home is already the current destination.
            EvoNavBar(
                selected = NavTab.HOME,
                onSelect = { tab -> if (tab == NavTab.SETTINGS) openSettings() },
            )
        }
        // This handler is composed only in the sign-in branch, so back asks to exit only while
        // this branch is shown.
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
    // Device Info needs both a paired host and a loaded DeviceInfo; clearing either one falls
    // through to the next branch.
    if (current != null && deviceInfo != null) {
        DeviceInfoScreen(
            info = deviceInfo,
            modifier = Modifier.fillMaxSize(),
            onBack = { info = null },
            onForget = {
                onForgetDevice(viewModel, deviceInfo, forgetMessageState, infoState, pairedState, watchEnabledState)
            },
        )
        // Back closes Device Info.
        BackHandler { info = null }
        return
    }

    // The dashboard is skipped while a station is being added or a pairing is Working, so the
    // pairing editor stays visible during those flows even with a host paired.
    if (current != null && !addingStation && state !is PairingState.Working) {
        val sid = openSid
        if (sid == null) {
            Column(Modifier.fillMaxSize()) {
                Box(Modifier.weight(1f)) {
                    SessionsScreen(
                        state = sessionsState ?: SessionsState(),
                        onOpenSession = { session -> viewModel.openSession(session.sid); openSid = session.sid },
                        onRetry = { viewModel.currentSessions()?.reconnect() },
                        modifier = Modifier.fillMaxSize(),
                        hosts = allHosts.map {
                            // The final argument marks the entry as current by comparing its fp
                            // with the paired host's fp; the third argument is always an empty
                            // string.
                            HostEntry(it.fp, it.hostName, "", it.fp == current.fp)
                        },
                        onSelectHost = { host ->
                            viewModel.selectHost(host.fp)
                            paired = viewModel.stored()
                            openSid = null
                        },
                        onForgetDevice = {
                            onForgetRegistered(viewModel, current, forgetMessageState, pairedState, infoState, watchEnabledState)
                        },
                        onAddDevice = { viewModel.reset(); addingStation = true },
                        onOpenDeviceInfo = { info = viewModel.deviceInfo() },
                    )
                }
                EvoNavBar(
                    selected = NavTab.HOME,
                    onSelect = { tab -> if (tab == NavTab.SETTINGS) openSettings() },
                )
            }
        } else {
            // Every callback goes through currentSession()?, so an action taken after the session
            // has closed does nothing.
            SessionScreen(
                state = sessionState ?: SessionState(sid),
                modifier = Modifier.fillMaxSize(),
                onRetry = { viewModel.currentSession()?.requestResync() },
                onSend = { viewModel.currentSession()?.submit(it) },
                onRetryPrompt = { viewModel.currentSession()?.retry(it) },
                onAnswer = { id, choice -> viewModel.currentSession()?.answer(id, choice) },
                onInterrupt = { viewModel.currentSession()?.interrupt() },
                onChangeModel = { viewModel.currentSession()?.changeModel(it) },
                onDismissModelError = { viewModel.currentSession()?.dismissModelError() },
                hideThinking = hideThinking,
                hideTools = hideTools,
            )
            // Back closes the session in the view model and clears openSid, which returns to the
            // dashboard on the next recomposition.
            BackHandler { viewModel.closeSession(); openSid = null }
        }
        return
    }

    // Rendered only when control reaches the pairing branch; a message set while another host is
    // still paired waits here until that branch is shown.
    forgetMessage?.let { message ->
        AlertDialog(
            onDismissRequest = { forgetMessage = null },
            confirmButton = {
                TextButton(onClick = { forgetMessage = null }) { Text(stringResource(R.string.common_dialog_confirm)) }
            },
            title = { Text(stringResource(R.string.remote_main_notice_title)) },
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
        // onBack is null when no host is paired, so the editor offers back only when there is a
        // dashboard to return to.
        PairingScreen(
            state = state,
            onSubmitInput = viewModel::submitInput,
            onDeviceNameChange = viewModel::setDeviceName,
            onPair = { onPairedLaunch(scope, viewModel, pairedState) },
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
            selected = NavTab.HOME,
            onSelect = { tab -> if (tab == NavTab.SETTINGS) openSettings() },
        )
    }
}

// The exit confirmation dialog, which offers a confirm button and a cancel button.
@Composable
fun ExitConfirmDialog(
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    // Confirm dismisses the dialog before calling onConfirm; cancel and outside taps only dismiss.
    // The texts are inline literals, not string resources.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    onDismiss()
                    onConfirm()
                },
                modifier = Modifier.testTag("pairing-exit-confirm")
            ) {
                Text("退出")
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.testTag("pairing-exit-cancel")
            ) {
                Text("取消")
            }
        },
        title = {
            Text(
                text = "退出配对？",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold
            )
        },
        text = {
            Text(
                text = "当前配对推导或连接会话将被放弃，下次需重新扫描或输入。已保存的电脑不会被删除。",
                style = MaterialTheme.typography.bodyMedium
            )
        }
    )
}

// Returns the message to show when forgetting the key needs attention, otherwise null.
private fun forgetDevice(viewModel: AppViewModel, fp: String? = null): Int? {
    // A null fp is passed through to the view model as it stands; the resource id is returned only
    // when the outcome needs attention.
    val outcome = viewModel.forgetDevice(fp)
    return if (outcome.needsAttention) R.string.remote_main_forgetKeyFailed else null
}
private fun launchLogout(
    scope: CoroutineScope,
    viewModel: AppViewModel,
    context: Context,
) {
    // Runs the logout action in the composition's scope, so it is cancelled if AppScreen leaves
    // the composition.
    scope.launch { appScreenLogoutAction(viewModel, context) }
}

private fun onPairedLaunch(
    scope: CoroutineScope,
    viewModel: AppViewModel,
    paired: MutableState<Pairing?>,
) {
    // Passes the paired holder so the confirmation action can set the newly paired host directly.
    scope.launch { confirmPairingAction(viewModel, paired) }
}

private fun onForgetDevice(
    viewModel: AppViewModel,
    info: DeviceInfo,
    forgetMessage: MutableState<Int?>,
    deviceInfo: MutableState<DeviceInfo?>,
    paired: MutableState<Pairing?>,
    watchEnabled: MutableState<Boolean>,
) {
    // The message is set first; info is then cleared and paired and watch are re-read, so the
    // screen falls back to whichever host remains, or to pairing if none does.
    forgetMessage.value = forgetDevice(viewModel, info.fingerprint)
    deviceInfo.value = null
    paired.value = viewModel.stored()
    watchEnabled.value = viewModel.watchEnabled()
}

private fun onForgetRegistered(
    viewModel: AppViewModel,
    registered: Pairing,
    forgetMessage: MutableState<Int?>,
    paired: MutableState<Pairing?>,
    deviceInfo: MutableState<DeviceInfo?>,
    watchEnabled: MutableState<Boolean>,
) {
    // Same steps as onForgetDevice, but it forgets by the registered pairing's fp and clears
    // Device Info after re-reading the paired host.
    forgetMessage.value = forgetDevice(viewModel, registered.fp)
    paired.value = viewModel.stored()
    deviceInfo.value = null
    watchEnabled.value = viewModel.watchEnabled()
}

@Composable
private fun SettingsRoute(
    viewModel: AppViewModel,
    loginState: LoginState,
    watchEnabled: Boolean,
    onWatchEnabled: (Boolean) -> Unit,
    hideThinking: Boolean,
    onHideThinking: (Boolean) -> Unit,
    hideTools: Boolean,
    onHideTools: (Boolean) -> Unit,
    diagnostics: List<DiagnosticEntry>,
    onDiagnostics: (List<DiagnosticEntry>) -> Unit,
    update: UpdateCheck?,
    onUpdate: (UpdateCheck?) -> Unit,
    install: InstallState?,
    onInstall: (InstallState) -> Unit,
    onClose: () -> Unit,
    scope: CoroutineScope,
) {
    val context = LocalContext.current
    // Live POST_NOTIFICATIONS state for the permission section, re-read on every
    // resume because the user can change it in the system settings.
    var canNotify by remember { mutableStateOf(!needsNotificationPermission(context)) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner; onDispose removes the observer, so no callback outlives this
    // route.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                canNotify = !needsNotificationPermission(context)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // The result only refreshes canNotify; the watch flag is set by onWatchEnabled whether or not
    // the user grants the permission.
    val requestNotify =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
            canNotify = !needsNotificationPermission(context)
        }
    // Bumping `checkKey` re-runs the update check below; the Retry button does this.
    var checkKey by remember { mutableStateOf(0) }
    // Seeded from the persisted prefs so the switches show the saved state.
    var autoDownload by remember { mutableStateOf(viewModel.autoDownloadEnabled()) }
    var autoInstall by remember { mutableStateOf(viewModel.autoInstallEnabled()) }
    var notifyUpdate by remember { mutableStateOf(viewModel.updateNotifyEnabled()) }
    // Separate launcher for the update-notification permission.
    val requestNotifyUpdate =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            canNotify = !needsNotificationPermission(context)
            // The switch follows the grant: a denial stores false, so the switch turns back off.
            notifyUpdate = viewModel.setUpdateNotify(granted)
        }
    // Update check: runs when the screen is first shown and whenever `checkKey` bumps.
    LaunchedEffect(checkKey) {
        // Runs when Settings first appears and on each key change; the result replaces the cleared
        // value set in openSettings.
        onUpdate(viewModel.checkForUpdate())
    }
    val switchAccount: () -> Unit = {
        // Logout finishes before the screen closes and the login with a forced account prompt
        // starts, so login never runs against the old session.
        scope.launch { loginAsAnotherAction(viewModel, onClose, context) }
    }
    Column(modifier = Modifier.fillMaxSize()) {
        // Settings takes the space above the navigation bar.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            SettingsScreen(
                enabled = watchEnabled,
                // Asks for the notification permission first when it is still missing.
                onWatchEnabledChange = { enabled ->
                    if (enabled && needsNotificationPermission(context)) {
                        requestNotify.launch(Manifest.permission.POST_NOTIFICATIONS)
                    }
                    onWatchEnabled(enabled)
                },
                onClose = { onClose() },
                canPostNotifications = canNotify,
                diagnosticsEntries = diagnostics,
                onClearDiagnostics = { viewModel.clearDiagnostics(); onDiagnostics(viewModel.diagnostics()) },
                update = update,
                installState = install,
                onInstallUpdate = {
                    val check = update
                    if (check != null) {
                        // A check with no newer version starts nothing; progress and the outcome
                        // are reported through onInstall.
                        scope.launch { check.newerVersion?.let { downloadAndInstallAction(onInstall, context, viewModel, it) } }
                    }
                },
                onRetryCheck = { onUpdate(null); checkKey += 1 },
                loginState = loginState,
                onLogin = { launchLogin(scope, viewModel, context) },
                onSwitchAccount = switchAccount,
                onLogout = {
                    // Closing waits for logout to finish; the browser then ends the IdP session.
                    scope.launch { logoutAndOpenBrowserAction(viewModel, onClose, context) }
                },
                sendBugReport = viewModel::sendBugReport,
                bugReportConfigured = viewModel.bugReportAvailable(),
                issuer = viewModel.issuer,
                onSelectIssuer = viewModel::selectIssuer,
                onOpenNotificationSettings = { NotificationSettings.open(context) },
                thinkingHidden = hideThinking,
                onThinkingHiddenChange = onHideThinking,
                toolsHidden = hideTools,
                onToolsHiddenChange = onHideTools,
                hotPromptEnabled = true,
                autoDownload = autoDownload,
                onAutoDownloadChange = { autoDownload = viewModel.setAutoDownload(it) },
                autoInstall = autoInstall,
                onAutoInstallChange = { autoInstall = viewModel.setAutoInstall(it) },
                notifyUpdate = notifyUpdate,
                // Turning update notifications on asks for the permission first when it is missing.
                onNotifyUpdateChange = { enabled ->
                    if (enabled && needsNotificationPermission(context)) {
                        // While the permission is missing, the preference is written only in the
                        // permission callback, once the outcome is known.
                        requestNotifyUpdate.launch(Manifest.permission.POST_NOTIFICATIONS)
                    } else {
                        notifyUpdate = viewModel.setUpdateNotify(enabled)
                    }
                },
                privacyUrl = PrivacyUrl.forIssuer(viewModel.issuer),
                onOpenIssuerSettings = {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(PrivacyUrl.forIssuer(viewModel.issuer))))
                },
                modifier = Modifier.fillMaxSize(),
            )
        }
        // Only the Home tab reacts, by closing Settings; AppScreen then shows its normal routing
        // again.
        EvoNavBar(selected = NavTab.SETTINGS, onSelect = { tab -> if (tab == NavTab.HOME) onClose() })
    }
}

private fun launchLogin(
    scope: CoroutineScope,
    viewModel: AppViewModel,
    context: Context,
) {
    // startLogin may return null, in which case no browser is opened.
    scope.launch {
        viewModel.startLogin()?.let { url -> AccountLogin.openBrowser(context, url) }
    }
}

// Downloads the newer APK into the installer's directory and hands it to the system installer.
suspend fun downloadAndInstall(
    viewModel: AppViewModel,
    context: Context,
    newer: String,
): InstallState = when (val result = viewModel.downloadUpdate(newer, ApkInstaller.downloadDir(context))) {
    is UpdateDownloader.Result.Success -> if (ApkInstaller.install(context, result)) {
        // Launched means only that the system installer was handed the file; whether the install
        // completes is not tracked here.
        InstallState.Launched
    } else {
        // The same failure message covers every case where ApkInstaller.install returns false,
        // while download failures use the text for their reason.
        InstallState.Failed(context.getString(R.string.remote_main_update_installBlocked))
    }
    is UpdateDownloader.Result.Failure -> InstallState.Failed(result.reason.text(context.resources))
}

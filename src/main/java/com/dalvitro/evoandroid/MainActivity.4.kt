package com.dalvitro.evoandroid

import android.Manifest
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.dalvitro.evoandroid.feature.deviceinfo.UpdateCheck
import com.dalvitro.evoandroid.feature.pairing.DiagnosticEntry
import com.dalvitro.evoandroid.ui.EvoNavBar
import com.dalvitro.evoandroid.ui.NavTab
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Settings screen wiring: watch, visibility, diagnostics, update and install state are owned by
 * the caller and change only through the matching callbacks.
 */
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
    onInstall: (InstallState?) -> Unit,
    onClose: () -> Unit,
    scope: CoroutineScope,
) {
    val context = LocalContext.current
    // Live POST_NOTIFICATIONS state for the permission section, re-read on every
    // resume because the user can change it in the system settings.
    var canNotify by remember { mutableStateOf(!needsNotificationPermission(context)) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so a new owner removes the old observer before adding a fresh
    // one and no stale observer keeps writing `canNotify`.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                canNotify = !needsNotificationPermission(context)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    val requestNotify =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
            // Only refreshes the permission state; the watch switch was already reported through
            // `onWatchEnabled` before this result arrives.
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
            // The switch shows what `setUpdateNotify` returns, so a denied permission leaves
            // update notifications stored and shown as off.
            notifyUpdate = viewModel.setUpdateNotify(granted)
        }
    // Update check: runs when the screen is first shown and whenever `checkKey` bumps.
    LaunchedEffect(checkKey) {
        // Changing `checkKey` cancels a check still running and starts a new one.
        onUpdate(viewModel.checkForUpdate())
    }
    val logoutAndOpenBrowser: () -> Unit = {
        scope.launch {
            // Logout finishes before the screen closes and the login flow starts, so login never
            // runs against the old session.
            viewModel.logout()
            onClose()
            launchLogin(scope, viewModel, context)
        }
    }
    Column(modifier = Modifier.fillMaxSize()) {
        // Settings takes the space above the navigation bar.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            SettingsScreen(
                enabled = watchEnabled,
                // Asks for the notification permission first when it is still missing.
                onWatchEnabledChange = { enabled ->
                    if (enabled && needsNotificationPermission(context)) {
                        // The request runs asynchronously; the watch setting is passed on below
                        // whatever the user answers.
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
                        // Uses the update captured at click time, so a retry that clears `update`
                        // cannot change which check is installed.
                        scope.launch { onInstall(viewModel.installUpdate(context, check)) }
                    }
                },
                onRetryCheck = { onUpdate(null); checkKey += 1 },
                loginState = loginState,
                onLogin = { launchLogin(scope, viewModel, context) },
                onViewBrowser = logoutAndOpenBrowser,
                onLogout = {
                    scope.launch {
                        // Closing waits for logout to finish.
                        viewModel.logout()
                        onClose()
                    }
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
                        // The preference is not written here; the permission callback stores the
                        // answer.
                        requestNotifyUpdate.launch(Manifest.permission.POST_NOTIFICATIONS)
                    } else {
                        // Turning the setting off, or on with the permission already granted,
                        // writes it straight away.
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
        // Only the Home tab leaves settings; selecting any other tab does nothing.
        EvoNavBar(selected = NavTab.SETTINGS, onSelect = { tab -> if (tab == NavTab.HOME) onClose() })
    }
}

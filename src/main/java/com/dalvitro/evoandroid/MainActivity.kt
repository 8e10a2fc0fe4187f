package com.dalvitro.evoandroid

import android.Manifest
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.exclude
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import com.dalvitro.evoandroid.ui.EvoTheme
import kotlinx.coroutines.launch

/** Single-activity host: owns the AppViewModel and shows the App screen. */
class MainActivity : ComponentActivity() {

    private val viewModel: AppViewModel by viewModels()
    private var deepLink by mutableStateOf<String?>(null)
    // Login redirect taken from an incoming link; cleared once the screen has used it.
    private var loginRedirect by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        route(intent)
        // Sync the scheduled update check with the auto-download setting.
        UpdateScheduler.sync(this, viewModel.autoDownloadEnabled())
        // Runs in lifecycleScope, so the check is cancelled if the activity is destroyed first.
        lifecycleScope.launch { announceUpdate() }
        setContent {
            EvoTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    // Content is drawn edge to edge, so safe-drawing insets are applied here; the
                    // keyboard inset is excluded so opening the keyboard does not add bottom
                    // padding.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .windowInsetsPadding(WindowInsets.safeDrawing.exclude(WindowInsets.ime))
                            // Small constant pad at the top.
                            .padding(top = 8.dp)
                    ) {
                        // The callback clears the redirect so the screen acts on it only once.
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
     * Registered as a property initializer because the Activity Result API requires registration
     * before the activity reaches STARTED; launching it later from announceUpdate is fine.
     */
    private val askNotifyPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) {
        // Granted or denied, post now if there's a version to notify.
        pendingNoticeVersion?.let { viewModel.postUpdateNotice(it) }
        // Cleared so a later permission result cannot post the same version twice.
        pendingNoticeVersion = null
    }

    private suspend fun announceUpdate() {
        val newer = viewModel.checkForUpdate().newerVersion

        // Auto-install the newer version if the setting allows it.
        viewModel.versionToAutoInstall(newer)?.let {
            viewModel.markAutoInstalled(it)
            downloadAndInstall(viewModel, this, it)
        }

        // Heads-up update notice (independent of auto-install).
        if (viewModel.updateNotifyEnabled()) {
            val notifyVer = viewModel.updateVersionToNotify()
            when (UpdateNotice.step(notifyVer, needsNotificationPermission(this), viewModel.updatePermissionAsked())) {
                UpdateNotice.Step.NONE -> {}
                UpdateNotice.Step.POST -> viewModel.postUpdateNotice(notifyVer!!)
                UpdateNotice.Step.ASK_PERMISSION -> {
                    // Recorded before the prompt is launched, so the next check passes true to
                    // UpdateNotice.step.
                    viewModel.markUpdatePermissionAsked()
                    pendingNoticeVersion = notifyVer
                    askNotifyPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
            }
        }
    }

    // A pairing or login link can arrive while the app is already open.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of `intent` see this link rather than the one
        // that first launched the activity.
        setIntent(intent)
        route(intent)
    }

    /**
     * Both fields are reassigned on every call, so each intent replaces the previous link values.
     */
    private fun route(i: Intent?) {
        loginRedirect = DeepLink.loginRedirect(i?.action, i?.dataString)
        deepLink = DeepLink.pairingInput(i?.action, i?.dataString)
    }
}

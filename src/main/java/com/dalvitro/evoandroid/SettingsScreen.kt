/*
 * Builds the settings screen out of cards. SettingsScreen asks SettingsLayout which sections to
 * show for the build's update flag, whether bug reports are configured and whether the user is
 * logged in, then draws one block per section in that order. All values are passed in by the
 * caller and change only through their callbacks, so the screen itself remembers just two flags:
 * whether the logout confirmation is open and whether the license list is expanded. Logout taps
 * from the account block and from the separate logout button both go through one lambda that
 * either opens the confirmation or calls onLogout directly. The private cards share SettingsCard
 * for their frame, SwitchRow for labelled switches and Note for small secondary text.
 */
package com.dalvitro.evoandroid

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dalvitro.evoandroid.feature.deviceinfo.UpdateCheck
import com.dalvitro.evoandroid.feature.deviceinfo.UpdateState
import com.dalvitro.evoandroid.feature.deviceinfo.text
import com.dalvitro.evoandroid.feature.pairing.DiagnosticEntry
import com.dalvitro.evoandroid.transport.BugReportDraft
import com.dalvitro.evoandroid.transport.BugReportResult

/**
 * One settings block: a card with a title, a short description and the block's own rows.
 */
@Composable
fun SettingsCard(
    title: String,
    description: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The card spans the full width. The inner column pads by 16dp and spaces its children by 8dp,
    // so title, description and the caller's rows all share one gap.
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Text(
                description,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // content runs in this Column's ColumnScope, so callers can use weight or align
            // modifiers relative to the card's column.
            content()
        }
    }
}

/**
 * 설정 화면. Sections follow [SettingsLayout.sections]: account, app (approval watch, display,
 * diagnostics), update, support, about, logout. Every value is owned by the caller and changes only
 * through the matching callback.
 */
@Composable
fun SettingsScreen(
    enabled: Boolean,
    onWatchEnabledChange: (Boolean) -> Unit,
    onClose: () -> Unit,
    canPostNotifications: Boolean,
    diagnosticsEntries: List<DiagnosticEntry>,
    onClearDiagnostics: () -> Unit,
    update: UpdateCheck?,
    installState: InstallState?,
    onInstallUpdate: () -> Unit,
    onRetryCheck: () -> Unit,
    loginState: LoginState,
    onLogin: () -> Unit,
    onSwitchAccount: () -> Unit,
    onLogout: () -> Unit,
    sendBugReport: suspend (BugReportDraft) -> BugReportResult,
    bugReportConfigured: Boolean,
    issuer: String,
    onSelectIssuer: (String) -> Unit,
    onOpenNotificationSettings: () -> Unit,
    thinkingHidden: Boolean,
    onThinkingHiddenChange: (Boolean) -> Unit,
    toolsHidden: Boolean,
    onToolsHiddenChange: (Boolean) -> Unit,
    hotPromptEnabled: Boolean,
    autoDownload: Boolean,
    onAutoDownloadChange: (Boolean) -> Unit,
    autoInstall: Boolean,
    onAutoInstallChange: (Boolean) -> Unit,
    notifyUpdate: Boolean,
    onNotifyUpdateChange: (Boolean) -> Unit,
    privacyUrl: String,
    onOpenIssuerSettings: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Plain remember: the flag survives recomposition but, unlike rememberSaveable, is not
    // restored when the activity is recreated, so an open confirmation is lost on recreation.
    var confirmLogout by remember { mutableStateOf(false) }
    // Every log-out tap, the account block's included, goes through the confirmation when the
    // layout asks for it.
    val requestLogout: () -> Unit = {
        if (SettingsLayout.LOGOUT_CONFIRM) confirmLogout = true else onLogout()
    }
    // Recomputed on each recomposition from these three inputs, so signing in or out can change
    // which sections appear with no extra state kept here.
    val sections = SettingsLayout.sections(
        updatesEnabled = BuildConfig.DEV_UPDATES,
        supportEnabled = bugReportConfigured,
        loggedIn = loginState is LoginState.LoggedIn,
    )
    // Back leaves settings like the close button.
    BackHandler(onBack = onClose)

    // The caller's modifier comes first, then scrolling, then padding, so the 16dp inset is part
    // of the scrolled content and moves with it.
    Column(
        modifier = modifier
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The header row sits inside the scrolling column, so it scrolls away with the cards. The
        // close button and system Back both call onClose.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(stringResource(R.string.common_settings_title), style = MaterialTheme.typography.titleLarge)
            TextButton(onClick = onClose, modifier = Modifier.testTag("settings-back")) {
                Text(stringResource(R.string.common_settings_back))
            }
        }
        // Cards appear in exactly the order of sections. Each section gets its own column tagged
        // "settings-" plus the section's string form, which UI tests use to find a block.
        for (section in sections) {
            Column(
                modifier = Modifier.testTag("settings-$section"),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                when (section) {
                    SettingsLayout.ACCOUNT -> SettingsCard(
                        title = stringResource(R.string.common_account_title),
                        description = stringResource(accountSummary(loginState)),
                    ) {
                        // showLogout is true only when sections has no LOGOUT entry, so the logout
                        // action shows once: either inside the account block or as the button at
                        // the end, never both. Either way it goes through requestLogout and its
                        // confirmation.
                        AccountSection(
                            state = loginState,
                            onLogin = onLogin,
                            onLogout = requestLogout,
                            onSwitchAccount = onSwitchAccount,
                            issuer = issuer,
                            onSelectIssuer = onSelectIssuer,
                            // The logout section offers it while signed in.
                            showLogout = SettingsLayout.LOGOUT !in sections,
                        )
                    }
                    // APP expands to several cards inside one tagged column: the watch card only
                    // when hotPromptEnabled, while the display and diagnostics cards always
                    // appear.
                    SettingsLayout.APP -> {
                        if (hotPromptEnabled) {
                            WatchCard(enabled, onWatchEnabledChange, canPostNotifications, onOpenNotificationSettings)
                        }
                        DisplayCard(thinkingHidden, onThinkingHiddenChange, toolsHidden, onToolsHiddenChange)
                        DiagnosticsCard(diagnosticsEntries, onClearDiagnostics)
                    }
                    // UpdateCard gets the same permission flag and settings opener as the watch
                    // card, because both can warn when notifications are blocked.
                    SettingsLayout.UPDATE -> UpdateCard(
                        update = update,
                        installState = installState,
                        onInstallUpdate = onInstallUpdate,
                        onRetryCheck = onRetryCheck,
                        canPostNotifications = canPostNotifications,
                        onOpenNotificationSettings = onOpenNotificationSettings,
                        autoDownload = autoDownload,
                        onAutoDownloadChange = onAutoDownloadChange,
                        autoInstall = autoInstall,
                        onAutoInstallChange = onAutoInstallChange,
                        notifyUpdate = notifyUpdate,
                        onNotifyUpdateChange = onNotifyUpdateChange,
                    )
                    // The card receives the suspend sender itself. Nothing in this screen calls
                    // it.
                    SettingsLayout.SUPPORT -> BugReportCard(send = sendBugReport)
                    // onOpenIssuerSettings is passed as the privacy action. The card enables that
                    // button only when privacyUrl is non-empty.
                    SettingsLayout.ABOUT -> AboutCard(privacyUrl, onOpenIssuerSettings)
                    // The separate logout button also uses requestLogout, so it opens the
                    // confirmation whenever SettingsLayout.LOGOUT_CONFIRM is set.
                    SettingsLayout.LOGOUT -> OutlinedButton(
                        onClick = requestLogout,
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("settings-logout-button"),
                    ) { Text(stringResource(R.string.common_account_logout)) }
                }
            }
        }
    }

    // The dialog is composed after the scrolling column and only while confirmLogout is set.
    // Dismissing it by tapping outside or by Back, or tapping cancel, only clears the flag. Only
    // the confirm button calls onLogout, and it clears the flag first so the dialog is gone before
    // logout takes effect.
    if (confirmLogout) {
        AlertDialog(
            onDismissRequest = { confirmLogout = false },
            title = { Text(stringResource(R.string.common_account_logout_confirm_title)) },
            text = { Text(stringResource(R.string.common_account_logout_confirm_message)) },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmLogout = false
                        onLogout()
                    },
                    modifier = Modifier.testTag("logout-confirm"),
                ) { Text(stringResource(R.string.common_dialog_confirm)) }
            },
            dismissButton = {
                TextButton(
                    onClick = { confirmLogout = false },
                    modifier = Modifier.testTag("logout-cancel"),
                ) { Text(stringResource(R.string.common_dialog_cancel)) }
            },
        )
    }
}

/** One-line account status for the account card. */
private fun accountSummary(state: LoginState): Int = when (state) {
    // Returns a resource id, not text, so the caller resolves it with stringResource. Because this
    // when is an expression, it must cover every LoginState, and a new state will not compile
    // until it gets a line here. Failed is matched by type with is.
    LoginState.LoggedOut -> R.string.remote_settings_account_signedOut
    LoginState.Working -> R.string.remote_settings_account_working
    LoginState.PendingApproval -> R.string.remote_settings_account_pending
    is LoginState.Failed -> R.string.remote_settings_account_failed
    LoginState.LoggedIn -> R.string.remote_settings_account_signedIn
}

/** Approval watch: the switch, and a way to the system settings when notifications are blocked. */
@Composable
private fun WatchCard(
    enabled: Boolean,
    onEnabledChange: (Boolean) -> Unit,
    canPostNotifications: Boolean,
    onOpenNotificationSettings: () -> Unit,
) {
    // The switch row has no description of its own; the card description explains the watch.
    SettingsCard(
        title = stringResource(R.string.remote_settings_watch_title),
        description = stringResource(R.string.remote_settings_watch_desc),
    ) {
        SwitchRow(
            title = stringResource(R.string.remote_settings_watch_switch),
            description = null,
            checked = enabled,
            onCheckedChange = onEnabledChange,
            tag = "settings-watch-switch",
        )
        // The watch runs but its notification can't be shown.
        if (enabled && !canPostNotifications) {
            // The error text and the settings link need both conditions: switch on and permission
            // missing. With the switch off, a missing permission shows nothing.
            Text(
                stringResource(R.string.remote_settings_watch_noPermission),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error,
            )
            TextButton(onClick = onOpenNotificationSettings, modifier = Modifier.testTag("settings-watch-open-notifications")) {
                Text(stringResource(R.string.remote_settings_watch_openNotificationSettings))
            }
        }
        // These two notes always show, whatever the switch or permission state.
        Note(stringResource(R.string.remote_settings_watch_battery))
        Note(stringResource(R.string.remote_settings_watch_yolo))
    }
}

/** Transcript display: hide thinking / hide tool calls. */
@Composable
private fun DisplayCard(
    thinkingHidden: Boolean,
    onThinkingHiddenChange: (Boolean) -> Unit,
    toolsHidden: Boolean,
    onToolsHiddenChange: (Boolean) -> Unit,
) {
    // Both switches only report taps. The position they show comes back from the caller, so a
    // switch stays put until the caller passes the new value.
    SettingsCard(
        title = stringResource(R.string.remote_settings_display_title),
        description = stringResource(R.string.remote_settings_display_subtitle),
    ) {
        SwitchRow(
            title = stringResource(R.string.remote_settings_hideThinking_title),
            description = stringResource(R.string.remote_settings_hideThinking_desc),
            checked = thinkingHidden,
            onCheckedChange = onThinkingHiddenChange,
            tag = "settings-hide-thinking",
        )
        SwitchRow(
            title = stringResource(R.string.remote_settings_hideTools_title),
            description = stringResource(R.string.remote_settings_hideTools_desc),
            checked = toolsHidden,
            onCheckedChange = onToolsHiddenChange,
            tag = "settings-hide-tools",
        )
        // The closing note shows under both switches in every state.
        Note(stringResource(R.string.remote_settings_display_note))
    }
}

/** The recorded connection/pairing failures, selectable for copying, and a clear button. */
@Composable
private fun DiagnosticsCard(entries: List<DiagnosticEntry>, onClear: () -> Unit) {
    SettingsCard(
        title = stringResource(R.string.remote_settings_diag_title),
        description = stringResource(R.string.remote_settings_diag_subtitle),
    ) {
        // With no entries only a note shows, so the copy hint and the clear button appear only
        // when there is something to copy or clear.
        if (entries.isEmpty()) {
            Note(stringResource(R.string.remote_settings_diag_empty))
        } else {
            // One SelectionContainer around all lines lets a single selection run across several
            // entries. Each line's text comes from DiagnosticEntry.line().
            SelectionContainer {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    entries.forEach { entry ->
                        Text(
                            entry.line(),
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.testTag("settings-diag-entry"),
                        )
                    }
                }
            }
            Note(stringResource(R.string.remote_settings_diag_copyHint))
            // Clearing is left to the caller. The list here empties only when the caller passes
            // new entries.
            TextButton(onClick = onClear, modifier = Modifier.testTag("settings-diag-clear")) {
                Text(stringResource(R.string.remote_settings_diag_clear))
            }
        }
    }
}

/**
 * Update check result, install progress and the update switches (in
 * [SettingsLayout.UPDATE_SWITCHES] order). A null [update] means the check is still running.
 */
@Composable
private fun UpdateCard(
    update: UpdateCheck?,
    installState: InstallState?,
    onInstallUpdate: () -> Unit,
    onRetryCheck: () -> Unit,
    canPostNotifications: Boolean,
    onOpenNotificationSettings: () -> Unit,
    autoDownload: Boolean,
    onAutoDownloadChange: (Boolean) -> Unit,
    autoInstall: Boolean,
    onAutoInstallChange: (Boolean) -> Unit,
    notifyUpdate: Boolean,
    onNotifyUpdateChange: (Boolean) -> Unit,
) {
    // Resources are taken from the composition's context because the failure's text() needs
    // Resources rather than a composable string lookup.
    val resources = LocalContext.current.resources
    SettingsCard(
        title = stringResource(R.string.common_update_title),
        description = stringResource(R.string.common_update_current, BuildConfig.VERSION_NAME),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The spinner shows only while update is null, which is also the null branch of the
            // status text below.
            if (update == null) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
            }
            // The status text follows update.state. For example, UNKNOWN with a failure gives the
            // failed message, a space, then the failure's text; with no failure, listOfNotNull
            // drops it and only the failed message shows. The error colour is used only for
            // UNKNOWN.
            Text(
                when (update?.state) {
                    null -> stringResource(R.string.common_update_checking)
                    UpdateState.UP_TO_DATE -> stringResource(R.string.common_update_upToDate)
                    UpdateState.NEWER_AVAILABLE ->
                        stringResource(R.string.common_update_available, update?.newerVersion.orEmpty())
                    UpdateState.UNKNOWN -> listOfNotNull(
                        stringResource(R.string.common_update_failed),
                        update?.failure?.text(resources),
                    ).joinToString(" ")
                },
                style = MaterialTheme.typography.bodyMedium,
                color = if (update?.state == UpdateState.UNKNOWN) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
                modifier = Modifier.testTag("settings-update-status"),
            )
        }
        // Install progress sits under the status line. null and Idle add nothing, Downloading
        // shows its stage, Launched a ready note, and Failed its reason in error colour.
        when (installState) {
            null, InstallState.Idle -> {}
            is InstallState.Downloading -> Note(stringResource(R.string.remote_settings_update_downloading, installState.stage))
            InstallState.Launched -> Note(stringResource(R.string.common_update_ready))
            is InstallState.Failed -> Text(
                stringResource(R.string.remote_settings_update_downloadFailed, installState.reason),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error,
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The install button depends on newerVersion being present, not on state. It is
            // disabled only during Downloading, so after Failed or Launched it can be tapped
            // again.
            if (update?.newerVersion != null) {
                OutlinedButton(
                    onClick = onInstallUpdate,
                    enabled = installState !is InstallState.Downloading,
                    modifier = Modifier.testTag("settings-update-install"),
                ) { Text(stringResource(R.string.remote_settings_update_install)) }
            }
            // Check again is disabled while update is null, i.e. while a check is running, so the
            // button cannot be tapped in the middle of a check.
            TextButton(
                onClick = onRetryCheck,
                enabled = update != null,
                modifier = Modifier.testTag("settings-update-check"),
            ) { Text(stringResource(R.string.common_update_check)) }
        }
        // Switch rows follow SettingsLayout.UPDATE_SWITCHES. A name that is not one of the three
        // strings below draws nothing, and a repeated name draws its row twice.
        for (switch in SettingsLayout.UPDATE_SWITCHES) {
            when (switch) {
                "autoDownload" -> SwitchRow(
                    title = stringResource(R.string.common_update_autoDownload),
                    description = stringResource(R.string.remote_settings_update_autoDownload_desc),
                    checked = autoDownload,
                    onCheckedChange = onAutoDownloadChange,
                    tag = "settings-update-autoDownload",
                )
                "autoInstall" -> SwitchRow(
                    title = stringResource(R.string.common_update_autoInstall),
                    description = stringResource(R.string.remote_settings_update_autoInstall_desc),
                    checked = autoInstall,
                    onCheckedChange = onAutoInstallChange,
                    tag = "settings-update-autoInstall",
                )
                "notify" -> {
                    SwitchRow(
                        title = stringResource(R.string.common_update_notify),
                        description = stringResource(R.string.remote_settings_update_notify_desc),
                        checked = notifyUpdate,
                        onCheckedChange = onNotifyUpdateChange,
                        tag = "settings-update-notify",
                    )
                    // On, but the permission was taken back in the system settings.
                    if (notifyUpdate && !canPostNotifications) {
                        // Same pattern as the watch card: the warning and the settings link show
                        // only when the switch is on and posting is not allowed.
                        Text(
                            stringResource(R.string.common_notification_denied_message),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.error,
                        )
                        TextButton(onClick = onOpenNotificationSettings) {
                            Text(stringResource(R.string.common_notification_denied_openSettings))
                        }
                    }
                }
            }
        }
    }
}

/** Version, the privacy policy of the selected issuer and the open-source licenses. */
@Composable
private fun AboutCard(privacyUrl: String, onOpenPrivacy: () -> Unit) {
    // Plain remember: the list collapses again whenever the card leaves composition, for instance
    // when the ABOUT section is no longer shown.
    var showLicenses by remember { mutableStateOf(false) }
    SettingsCard(
        title = stringResource(R.string.common_about_title),
        description = stringResource(R.string.common_about_version, BuildConfig.VERSION_NAME),
    ) {
        // PrivacyUrl gives "" when the configured address is not https; there is nothing to open then.
        TextButton(
            onClick = onOpenPrivacy,
            enabled = privacyUrl.isNotEmpty(),
            modifier = Modifier.testTag("settings-privacy"),
        ) { Text(stringResource(R.string.common_about_privacy)) }
        // The button toggles the list, so a second tap hides it again.
        TextButton(
            onClick = { showLicenses = !showLicenses },
            modifier = Modifier.testTag("settings-licenses"),
        ) { Text(stringResource(R.string.common_about_licenses)) }
        if (showLicenses) {
            // Each entry shows its name, then a note that joins groupPrefix and license with a
            // middle dot.
            OpenSourceLicenses.entries.forEach { entry ->
                Column(modifier = Modifier.testTag("settings-license-entry")) {
                    Text(entry.name, style = MaterialTheme.typography.bodyMedium)
                    Note("${entry.groupPrefix} · ${entry.license}")
                }
            }
        }
    }
}

/** A labelled switch; [tag] goes on the switch itself. */
@Composable
private fun SwitchRow(
    title: String,
    description: String?,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    tag: String,
) {
    // The text column takes weight 1f, so long titles and descriptions wrap while the switch keeps
    // its width at the row's end.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyMedium)
            if (description != null) Note(description)
        }
        // A controlled switch: checked comes only from the caller, and a tap just calls
        // onCheckedChange with the requested value.
        Switch(checked = checked, onCheckedChange = onCheckedChange, modifier = Modifier.testTag(tag))
    }
}

/**
 * The shared secondary-text style for the cards: small body text in onSurfaceVariant.
 */
@Composable
private fun Note(text: String) {
    Text(text, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

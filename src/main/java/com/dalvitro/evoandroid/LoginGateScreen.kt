/*
 * Draws the screen shown before anyone is signed in: a headline and body text, the address of the
 * chosen issuer, the shared account block for picking an issuer and starting login, a progress row
 * while login runs, and a closing hint about settings. The screen keeps no state of its own. Every
 * value comes from the caller, and issuer picks and the login tap go straight back through the
 * given callbacks.
 */
package com.dalvitro.evoandroid

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * 로그인 전 화면: 안내 문구, 조직/개인 계정 선택, 로그인 버튼.
 *
 * The issuer choice and the login button come from [AccountSection]; log out is not offered here
 * because nobody is signed in yet.
 */
@Composable
fun LoginGateScreen(
    state: LoginState,
    issuer: String,
    onIssuer: (String) -> Unit,
    onLogin: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The whole column scrolls, so the settings hint at the bottom stays reachable on short
    // screens or with large font scaling. The test tag marks the gate as a whole for UI tests.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 24.dp)
            .testTag("login-gate"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            stringResource(R.string.remote_login_headline),
            style = MaterialTheme.typography.headlineSmall,
            modifier = Modifier.testTag("login-headline"),
        )
        Text(
            stringResource(R.string.remote_login_body),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The server the login goes to: the selected issuer's address.
        Column {
            Text(
                stringResource(R.string.remote_login_serverLabel),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.outline,
            )
            // Shows the issuer string exactly as passed in, so the address changes only once
            // onIssuer leads the caller to pass a new value.
            Text(
                issuer,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.testTag("login-server"),
            )
        }
        // With showLogout = false, the block offers only the issuer choice and login. onLogout and
        // onSwitchAccount are not passed here, so whatever AccountSection declares for them
        // applies.
        AccountSection(
            state = state,
            onLogin = onLogin,
            issuer = issuer,
            onSelectIssuer = onIssuer,
            showLogout = false,
        )
        // While the browser login runs, a spinner tells that the app is waiting for its return.
        if (state == LoginState.Working) {
            // Only LoginState.Working adds this row. LoggedOut, PendingApproval and Failed show no
            // row here.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.testTag("login-working"),
            ) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                Text(stringResource(R.string.remote_login_working), style = MaterialTheme.typography.bodySmall)
            }
        }
        // The hint always closes the column, whatever the login state.
        Text(
            stringResource(R.string.remote_login_settingsHint),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

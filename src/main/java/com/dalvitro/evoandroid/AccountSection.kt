/*
 * Draws the remote account block as one Compose column: an issuer toggle at the top, then a status
 * line and buttons chosen by the current LoginState, then a closing note. AccountSection holds no
 * login logic of its own. Each button ends in a callback from the caller, and the caller is
 * expected to pass a new state back in. The only local state is the loggingOut flag, which is
 * remembered with state as its key, so it resets to false whenever a state that is not equal to
 * the previous one arrives. IssuerChoice draws each of the two issuer buttons and marks the
 * selected one with a filled style and a check mark.
 */
package com.dalvitro.evoandroid

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/** Test tag of the log-in button. */
const val ACCOUNT_LOGIN_TAG = "account-login"

/**
 * The remote account block: issuer choice, the current login state and the actions that fit it.
 */
@Composable
fun AccountSection(
    state: LoginState,
    onLogin: () -> Unit,
    onLogout: () -> Unit = {},
    onSwitchAccount: () -> Unit = {},
    issuer: String = AccountLogin.personalIssuer,
    onSelectIssuer: (String) -> Unit = {},
    showLogout: Boolean = true,
    modifier: Modifier = Modifier,
) {
    // The log-out button is disabled while the sign-out runs, so a second tap can't trigger
    // another one. Reset once the state changes.
    var loggingOut by remember(state) { mutableStateOf(false) }
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(stringResource(R.string.remote_account_title), style = MaterialTheme.typography.titleMedium)
        Text(stringResource(R.string.remote_account_intro), style = MaterialTheme.typography.bodySmall)
        // Issuer choice: two explicit options; anything but the personal issuer counts as organization.
        Text(
            stringResource(R.string.remote_account_kindLabel),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The organization option calls onSelectIssuer with organizationIssuer, not with the
        // current issuer, so tapping it replaces an unrecognized issuer string with
        // organizationIssuer.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            IssuerChoice(
                label = stringResource(R.string.remote_account_kind_org),
                selected = issuer != AccountLogin.personalIssuer,
                tag = "account-issuer-org",
                onClick = { onSelectIssuer(AccountLogin.organizationIssuer) },
            )
            IssuerChoice(
                label = stringResource(R.string.remote_account_kind_personal),
                selected = issuer == AccountLogin.personalIssuer,
                tag = "account-issuer-personal",
                onClick = { onSelectIssuer(AccountLogin.personalIssuer) },
            )
        }
        // This uses the same equality test against personalIssuer as the two options, so the
        // summary text always agrees with whichever option shows the check mark.
        Text(
            stringResource(
                if (issuer == AccountLogin.personalIssuer)
                    R.string.remote_account_selected_personal
                else R.string.remote_account_selected_org,
            ),
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.testTag("account-issuer"),
        )

        // Several branches put ACCOUNT_LOGIN_TAG on whichever button calls onLogin. A test that
        // finds that tag gets the log-in, switch, recheck or retry button depending on the state.
        when (state) {
            LoginState.LoggedOut -> {
                Text(
                    stringResource(R.string.remote_account_loggedOut),
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.testTag("account-logged-out"),
                )
                Button(
                    onClick = onLogin,
                    modifier = Modifier.testTag(ACCOUNT_LOGIN_TAG),
                ) { Text(stringResource(R.string.remote_account_login)) }
            }
            is LoginState.LoggedIn -> {
                // The logged-in wording is chosen from the issuer parameter, not from anything
                // carried by the LoggedIn state, so it follows the toggle even if the session was
                // opened under the other issuer.
                Text(
                    stringResource(
                        if (issuer == AccountLogin.personalIssuer)
                            R.string.remote_account_loggedIn_personal
                        else R.string.remote_account_loggedIn_org,
                    ),
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.testTag("account-logged-in"),
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Callers that offer log out elsewhere pass showLogout = false.
                    if (showLogout) {
                        // Setting loggingOut before onLogout makes the next recomposition disable
                        // this button and swap its label. Because of the remember key, it stays
                        // that way until a state not equal to the current one arrives.
                        OutlinedButton(
                            onClick = {
                                loggingOut = true
                                onLogout()
                            },
                            enabled = !loggingOut,
                            // Minimum touch target (a11y).
                            modifier = Modifier
                                .heightIn(min = 48.dp)
                                .testTag("account-logout"),
                        ) { Text(stringResource(if (loggingOut) R.string.remote_account_loggingOut else R.string.remote_account_logout)) }
                    }
                    // When showLogout is false, this switch button is the only action offered in
                    // the logged-in state.
                    OutlinedButton(
                        onClick = onSwitchAccount,
                        modifier = Modifier.testTag("account-switch"),
                    ) { Text(stringResource(R.string.remote_account_switch)) }
                }
            }
            // While a browser sign-in is in progress, the only action reuses the switch label but
            // calls onLogin and carries the log-in tag, so tapping it starts the sign-in again.
            LoginState.Working -> {
                Text(
                    stringResource(R.string.remote_account_finishInBrowser),
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.testTag("account-working"),
                )
                OutlinedButton(
                    onClick = onLogin,
                    modifier = Modifier.testTag(ACCOUNT_LOGIN_TAG),
                ) { Text(stringResource(R.string.remote_account_switch)) }
            }
            LoginState.PendingApproval -> {
                // Approval still outstanding: shown on its own, not as an error.
                Text(
                    stringResource(R.string.remote_login_pending_title),
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.testTag("account-pending"),
                )
                // Recheck comes first and is a filled Button. Log out is the outlined secondary
                // choice.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // `onLogin` starts a fresh attempt; log out offers a way back.
                    Button(
                        onClick = onLogin,
                        modifier = Modifier.testTag(ACCOUNT_LOGIN_TAG),
                    ) { Text(stringResource(R.string.remote_login_pending_recheck)) }
                    if (showLogout) {
                        // This log-out does not set loggingOut, so it stays enabled and keeps its
                        // label while the sign-out runs, unlike the logged-in branch.
                        OutlinedButton(
                            onClick = onLogout,
                            modifier = Modifier.testTag("account-logout"),
                        ) { Text(stringResource(R.string.remote_account_logout)) }
                    }
                }
            }
            is LoginState.Failed -> {
                // The message is a string resource ID carried by the Failed state and is drawn in
                // the theme's error color.
                Text(
                    stringResource(state.messageRes),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.testTag("account-error"),
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Retry calls the same onLogin as the first log-in. No separate retry callback
                    // exists.
                    Button(
                        onClick = onLogin,
                        modifier = Modifier.testTag(ACCOUNT_LOGIN_TAG),
                    ) { Text(stringResource(R.string.remote_account_retry)) }
                    // Only offered for failures that need a different account.
                    if (state.needsAccountChange) {
                        OutlinedButton(
                            onClick = onSwitchAccount,
                            modifier = Modifier.testTag("account-switch"),
                        ) { Text(stringResource(R.string.remote_account_switch)) }
                    }
                }
            }
        }
        // This note sits outside the when block, so it appears under every login state.
        Text(
            stringResource(R.string.remote_account_storedLocally),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * One entry of the issuer choice: the selected option is a filled button with a check mark,
 * the other an outlined one.
 */
@Composable
private fun IssuerChoice(
    label: String,
    selected: Boolean,
    tag: String,
    onClick: () -> Unit,
) {
    val text = if (selected) "\u2713 " + label else label // check mark, not color alone
    // Both branches attach the same tag, so a test finds an option by its tag whether or not it is
    // selected. Only the button style and the text prefix change.
    if (selected) {
        Button(onClick = onClick, modifier = Modifier.testTag(tag)) { Text(text) }
    } else {
        OutlinedButton(onClick = onClick, modifier = Modifier.testTag(tag)) { Text(text) }
    }
}

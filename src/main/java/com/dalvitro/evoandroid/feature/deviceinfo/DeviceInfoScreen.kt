/*
 * Renders a scrollable panel showing a PC's connection details, followed by a two-step "forget"
 * action. DeviceInfoScreen reads fields from a DeviceInfo and lays each one out through the
 * private InfoRow helper, which stacks a label above a test-tagged value. The only state held here
 * is a local confirming flag. The outlined button sets it, and the AlertDialog then either just
 * clears it or clears it and calls onForget. The caller-supplied deleting flag disables that
 * button while a deletion is in progress.
 */
package com.dalvitro.evoandroid.feature.deviceinfo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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

/**
 * The read-only device info panel.
 *
 *  - shows phone + PC metadata ([DeviceInfo]).
 *  - the only action is the destructive "forget", which must be confirmed in a
 *    dialog before [onForget] is called.
 *
 * Stateless apart from the confirmation dialog: the caller feeds [deleting].
 */
@Composable
fun DeviceInfoScreen(
    info: DeviceInfo,
    modifier: Modifier = Modifier,
    deleting: Boolean = false,
    onBack: () -> Unit = {},
    onForget: () -> Unit = {},
) {
    // Held with remember rather than rememberSaveable, so an open confirmation dialog does not
    // survive the composition being recreated.
    var confirming by remember { mutableStateOf(false) }

    // verticalScroll comes before padding, so the 16dp inset sits inside the scrolled content and
    // scrolls with it.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // SpaceBetween puts the title at the start of the row and the close button at the end.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                text = stringResource(R.string.remote_deviceinfo_title),
                style = MaterialTheme.typography.titleLarge,
            )
            TextButton(onClick = onBack, modifier = Modifier.testTag("device-info-back")) {
                Text(stringResource(R.string.remote_deviceinfo_close))
            }
        }
        HorizontalDivider(modifier = Modifier.padding(vertical = 12.dp))

        InfoRow("PC", info.hostName, "device-info-host-name")
        InfoRow(stringResource(R.string.remote_deviceinfo_address), "${info.host}:${info.port}", "device-info-address")
        InfoRow(stringResource(R.string.remote_deviceinfo_fingerprint), info.fingerprintSummary, "device-info-fingerprint")
        InfoRow(stringResource(R.string.remote_deviceinfo_deviceId), info.deviceId, "device-info-id")
        // When registeredAtLabel returns null, the localized "unknown" text is shown so the row
        // always has a value.
        InfoRow(
            stringResource(R.string.remote_deviceinfo_registeredAt),
            registeredAtLabel(info.registeredAt) ?: stringResource(R.string.remote_deviceinfo_unknown),
            "device-info-registered-at",
        )
        // Unlike the rows above, which render even when empty, this row is left out entirely when
        // the name is empty or whitespace-only.
        if (info.deviceName.isNotBlank()) {
            InfoRow(stringResource(R.string.remote_deviceinfo_deviceName), info.deviceName, "device-info-device-name")
        }
        Text(
            text = stringResource(R.string.remote_deviceinfo_note),
            modifier = Modifier.padding(top = 12.dp),
            color = MaterialTheme.colorScheme.outline,
            style = MaterialTheme.typography.labelSmall,
        )

        // Destructive area, clearly separated from the (display-only) info above.
        HorizontalDivider(modifier = Modifier.padding(vertical = 16.dp))
        Text(
            text = stringResource(R.string.remote_deviceinfo_forget_title),
            style = MaterialTheme.typography.titleSmall,
        )
        Text(
            text = stringResource(R.string.remote_deviceinfo_forget_desc),
            modifier = Modifier.padding(top = 4.dp),
            style = MaterialTheme.typography.bodySmall,
        )
        // Clicking only opens the confirmation and never calls onForget directly; while deleting
        // is true the button is disabled and its label switches to the in-progress text.
        OutlinedButton(
            onClick = { confirming = true },
            modifier = Modifier.padding(top = 12.dp).testTag("forget-device"),
            enabled = !deleting,
        ) {
            Text(
                if (deleting) stringResource(R.string.remote_deviceinfo_forget_deleting)
                else stringResource(R.string.remote_deviceinfo_forget_button),
            )
        }
    }

    // The dialog sits outside the Column, so it is not part of the scrolled layout.
    if (confirming) {
        // Dismissing by tapping outside or pressing back goes through onDismissRequest and only
        // closes the dialog. The body text is formatted with the deviceId so the user sees which
        // device will be forgotten. The confirm button clears the flag before calling onForget, so
        // the dialog is already closing regardless of what onForget does.
        AlertDialog(
            onDismissRequest = { confirming = false },
            title = { Text(stringResource(R.string.remote_deviceinfo_forget_dialog_title)) },
            text = {
                Text(
                    stringResource(R.string.remote_deviceinfo_forget_dialog_text, info.deviceId),
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirming = false
                        onForget()
                    },
                    modifier = Modifier.testTag("forget-confirm"),
                ) {
                    Text(stringResource(R.string.remote_deviceinfo_forget_confirm))
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { confirming = false },
                    modifier = Modifier.testTag("forget-cancel"),
                ) {
                    Text(stringResource(R.string.remote_deviceinfo_cancel))
                }
            },
        )
    }
}

/**
 * The tag is attached only to the value Text, so UI tests locate the displayed value rather than
 * its label.
 */
@Composable
private fun InfoRow(label: String, value: String, tag: String) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(label, color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.labelSmall)
        Text(
            text = value,
            modifier = Modifier.testTag(tag),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

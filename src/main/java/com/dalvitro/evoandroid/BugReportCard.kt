/*
 * Renders a support form card that collects a report kind and a message, then passes a draft to
 * the caller's suspend send function. Local Compose state holds the kind, the text, the key, an
 * in-flight flag and the last outcome. The send button launches the call in the card's coroutine
 * scope, and the outcome is shown as a status line below the button. messageOf turns each outcome
 * into the string resource that line shows.
 */
package com.dalvitro.evoandroid

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dalvitro.evoandroid.transport.BugReportDraft
import com.dalvitro.evoandroid.transport.BugReportKind
import com.dalvitro.evoandroid.transport.BugReportLimits
import com.dalvitro.evoandroid.transport.BugReportResult
import java.util.UUID
import kotlinx.coroutines.launch

/**
 * App bug/improvement report with automatic run context. The user does not choose whether context is attached.
 * The [BugReportDraft.dedupKey] is kept in state, so a retap after an unsuccessful send reuses the same key;
 * only a [BugReportResult.Sent] outcome clears the text and starts a new key.
 */
@Composable
fun BugReportCard(send: suspend (BugReportDraft) -> BugReportResult) {
    // These values are held by remember, not rememberSaveable, so all five reset, including a
    // fresh key, whenever the card leaves composition.
    var kind by remember { mutableStateOf(BugReportKind.BUG) }
    var text by remember { mutableStateOf("") }
    var dedupKey by remember { mutableStateOf(UUID.randomUUID().toString()) }
    var pending by remember { mutableStateOf(false) }
    var lastResult by remember { mutableStateOf<BugReportResult?>(null) }
    // This scope is tied to the card's composition, so leaving composition cancels an in-flight
    // send, and its result is never written back.
    val scope = rememberCoroutineScope()

    // Read state inside onSend (not at composition time) so each tap builds the draft from the
    // current kind, text and key.
    val onSend: () -> Unit = remember(scope, send) {
        {
            // The draft copies the values at tap time, so text typed while the send is running
            // does not change what is sent. Diagnostics are always requested.
            val draft = BugReportDraft(kind = kind, text = text, includeDiagnostics = true, dedupKey = dedupKey)
            // Setting pending before launching disables the button right away, which blocks a
            // second tap from sending a duplicate while the first is in flight. Clearing
            // lastResult hides the old outcome during the new attempt.
            pending = true
            lastResult = null
            scope.launch {
                val result = send(draft)
                pending = false
                lastResult = result
                if (result == BugReportResult.Sent) {
                    // Clearing the text also leaves the button disabled until the user types
                    // again, because blank text fails the enabled check.
                    text = ""
                    dedupKey = UUID.randomUUID().toString()
                }
            }
        }
    }

    SettingsCard(
        title = stringResource(R.string.common_support_form_title),
        description = stringResource(R.string.remote_bugReport_hint),
    ) {
        Text(stringResource(R.string.common_support_form_kind), style = MaterialTheme.typography.labelMedium)
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            FilterChip(
                selected = kind == BugReportKind.BUG,
                onClick = { kind = BugReportKind.BUG },
                label = { Text(stringResource(R.string.common_support_form_kind_bug)) },
                modifier = Modifier
                    .heightIn(min = 48.dp)
                    .testTag("bug-kind-bug"),
            )
            FilterChip(
                selected = kind == BugReportKind.IMPROVEMENT,
                onClick = { kind = BugReportKind.IMPROVEMENT },
                label = { Text(stringResource(R.string.common_support_form_kind_suggestion)) },
                modifier = Modifier
                    .heightIn(min = 48.dp)
                    .testTag("bug-kind-improvement"),
            )
        }
        OutlinedTextField(
            value = text,
            onValueChange = { text = it.take(BugReportLimits.TEXT_MAX) },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("bug-text"),
            label = { Text(stringResource(R.string.common_support_form_message)) },
            placeholder = { Text(stringResource(R.string.common_support_form_message_hint)) },
            minLines = 3,
        )
        // Tells the user that runtime info is attached automatically; it is shown, not asked.
        Text(
            stringResource(R.string.common_support_form_autoInfo),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.testTag("bug-auto-info"),
        )
        Button(
            onClick = onSend,
            enabled = !pending && text.isNotBlank(),
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .testTag("bug-send"),
        ) {
            // The label switches to the sending string for the whole time pending is true.
            Text(stringResource(if (pending) R.string.remote_bugReport_sending else R.string.common_support_form_send))
        }
        // Nothing is shown before the first send or while a send is running, because onSend sets
        // lastResult to null.
        lastResult?.let { result ->
            Text(
                text = stringResource(result.messageOf()),
                style = MaterialTheme.typography.bodySmall,
                color = if (result == BugReportResult.Sent) {
                    MaterialTheme.colorScheme.onSurfaceVariant
                } else {
                    MaterialTheme.colorScheme.error
                },
                modifier = Modifier.testTag("bug-result"),
            )
        }
    }
}

/**
 * The when is an expression with no else branch, so it must cover every BugReportResult case. A
 * new case will not compile until it is given a message here.
 */
private fun BugReportResult.messageOf(): Int = when (this) {
    BugReportResult.Sent -> R.string.common_support_form_sent
    BugReportResult.Offline -> R.string.common_state_offline_description
    BugReportResult.RateLimited -> R.string.remote_bugReport_rateLimited
    // An account that is still pending reuses the remote login screen's pending title as its
    // message.
    BugReportResult.AccountPending -> R.string.remote_login_pending_title
    BugReportResult.Unavailable -> R.string.remote_bugReport_unavailable
    BugReportResult.Failed -> R.string.common_support_form_failed
}

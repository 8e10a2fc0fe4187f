/*
 * Renders the remote sessions screen in Compose from a SessionsState and a set of callbacks, and
 * keeps no state of its own. SessionsScreen stacks a header row, an optional host chip row and a
 * status card, then exactly one body: a notice card for the problem badges it checks first, an
 * empty-state message, or a two-column grid of session tiles. badgeLook maps each connection badge
 * to the label and colour the status card shows. activityLabel turns a session's raw last-activity
 * text into a short clock time for its tile. Every user action goes back up through the callbacks,
 * so the caller must supply a new state for the screen to change.
 */
package com.dalvitro.evoandroid.feature.sessions

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dalvitro.evoandroid.protocol.SessionInfo
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** Own-device sessions grid with connection status. */
@Composable
fun SessionsScreen(
    state: SessionsState,
    onOpenSession: (SessionInfo) -> Unit,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
    onForgetDevice: () -> Unit = {},
    onOpenDeviceInfo: (() -> Unit)? = null,
    onAddDevice: (() -> Unit)? = null,
    hosts: List<HostEntry> = emptyList(),
    onSelectHost: ((HostEntry) -> Unit)? = null,
) {
    // Every child gets the same 14dp vertical gap, so the top spacer, header, chips, status card
    // and body are evenly spaced without per-item padding.
    Column(
        modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Because of the spacedBy arrangement, this 4dp spacer adds 4dp plus one 14dp gap above
        // the header.
        Spacer(Modifier.height(4.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weight makes the title take all leftover width, which pushes any header buttons
            // to the end of the row.
            Text(
                stringResource(R.string.remote_sessions_title),
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
            )
            // Each header button appears only when its callback is non-null, so callers hide an
            // action by passing null rather than through a flag.
            if (onAddDevice != null) {
                TextButton(onClick = onAddDevice, modifier = Modifier.testTag("add-device")) {
                    Text(stringResource(R.string.remote_sessions_connect))
                }
            }
            if (onOpenDeviceInfo != null) {
                TextButton(onClick = onOpenDeviceInfo, modifier = Modifier.testTag("device-info")) {
                    Text(stringResource(R.string.remote_sessions_deviceInfo))
                }
            }
        }

        // Host switcher, only when there is more than one host to pick from.
        if (hosts.size > 1 && onSelectHost != null) {
            // onSelectHost is non-null here because of the check above, so the lambda can be
            // passed straight through.
            HostChips(hosts = hosts, onSelect = onSelectHost)
        }

        // Always show the connection status card (which carries the badge).
        ConnectionCard(state)

        // Order matters: the badge branches are tested before the empty check, so a problem badge
        // replaces the session grid even when sessions are still in the state. Badges not matched
        // here fall through to the empty-state message or the grid.
        when {
            // Revoked and auth-failed both offer only the forget action, because retrying with the
            // same registration is not offered for them.
            state.badge == ConnectionBadge.REVOKED -> NoticeCard(
                title = stringResource(R.string.remote_sessions_revoked_title),
                body = stringResource(R.string.remote_sessions_revoked_body),
                bodyTag = "revoked-notice",
                action = stringResource(R.string.remote_sessions_forgetAndReregister),
                actionTag = "revoked-forget",
                onAction = onForgetDevice,
            )

            state.badge == ConnectionBadge.AUTH_FAILED -> NoticeCard(
                title = stringResource(R.string.remote_sessions_authFailed_title),
                body = stringResource(R.string.remote_sessions_authFailed_body),
                bodyTag = "auth-failed-notice",
                action = stringResource(R.string.remote_sessions_forgetAndReregister),
                actionTag = "auth-failed-forget",
                onAction = onForgetDevice,
            )

            // The protocol, login and account cases reuse onRetry as their single action.
            state.badge == ConnectionBadge.PROTOCOL_MISMATCH -> NoticeCard(
                title = stringResource(R.string.remote_sessions_protocol_title),
                body = stringResource(R.string.remote_sessions_protocol_body),
                bodyTag = "protocol-mismatch-notice",
                action = stringResource(R.string.remote_sessions_reconnect),
                actionTag = "protocol-mismatch-notice-action",
                onAction = onRetry,
            )

            // This is the only notice with two buttons and no test tags; reconnect is offered
            // beside forgetting the PC.
            state.badge == ConnectionBadge.FINGERPRINT_MISMATCH -> NoticeCard(
                title = stringResource(R.string.remote_sessions_fingerprint_title),
                body = stringResource(R.string.remote_sessions_fingerprint_body),
                action = stringResource(R.string.remote_sessions_forgetPc),
                onAction = onForgetDevice,
                secondary = stringResource(R.string.remote_sessions_reconnect),
                onSecondary = onRetry,
            )

            state.badge == ConnectionBadge.LOGIN_REQUIRED -> NoticeCard(
                title = stringResource(R.string.remote_sessions_login_title),
                body = stringResource(R.string.remote_sessions_login_body),
                bodyTag = "login-notice",
                action = stringResource(R.string.remote_sessions_reconnect),
                actionTag = "login-notice-action",
                onAction = onRetry,
            )

            state.badge == ConnectionBadge.ACCOUNT_MISMATCH -> NoticeCard(
                title = stringResource(R.string.remote_sessions_account_title),
                body = stringResource(R.string.remote_sessions_account_body),
                bodyTag = "account-mismatch-notice",
                action = stringResource(R.string.remote_sessions_reconnect),
                actionTag = "account-mismatch-notice-action",
                onAction = onRetry,
            )

            // Not-approved also calls onRetry, labelled as a recheck rather than a reconnect.
            state.badge == ConnectionBadge.NOT_APPROVED -> NoticeCard(
                title = stringResource(R.string.remote_sessions_notApproved_title),
                body = stringResource(R.string.remote_sessions_notApproved_body),
                bodyTag = "not-approved-notice",
                action = stringResource(R.string.remote_sessions_recheck),
                actionTag = "not-approved-notice-action",
                onAction = onRetry,
            )

            // Reached only when none of the badge branches above matched.
            state.sessions.isEmpty() -> EmptyList(state, onRetry = onRetry)

            else -> SessionList(state, onOpenSession)
        }
    }
}

/**
 * Shows the current badge as a coloured dot and label, with the state's detail text underneath.
 */
@Composable
private fun ConnectionCard(state: SessionsState) {
    // The pair from badgeLook is destructured so one colour drives both the dot and the label
    // text.
    val (label, color) = badgeLook(state.badge)
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A 9dp circle drawn by clipping a filled box, used as the status dot.
            Box(
                Modifier
                    .size(9.dp)
                    .clip(CircleShape)
                    .background(color),
            )
            Spacer(Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // The semantics description joins a fixed prefix with the localised label, so
                // tests can find the node by prefix whatever the language.
                Text(
                    label,
                    style = MaterialTheme.typography.titleSmall,
                    color = color,
                    modifier = Modifier.semantics { contentDescription = "connection-badge $label" },
                )
                // The detail is capped at two lines and ellipsised so long error text cannot grow
                // the card.
                Text(
                    state.detail.asString(),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.semantics { contentDescription = "connection-detail" },
                )
            }
        }
    }
}

/**
 * Horizontally scrolling chips, one per host, with the active host shown as selected.
 */
@Composable
private fun HostChips(
    hosts: List<HostEntry>,
    onSelect: (HostEntry) -> Unit,
) {
    LazyRow(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("host-chips"),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Host fingerprints serve as item keys, so they must be unique within the list; Compose
        // rejects duplicate keys in a lazy list.
        items(hosts, key = { it.fp }) { host ->
            FilterChip(
                selected = host.active,
                onClick = { if (!host.active) onSelect(host) },
                label = {
                    // Host label, followed by its subtitle when there is one.
                    Text(
                        text = if (host.subtitle.isBlank()) host.label else "${host.label} \u00b7 ${host.subtitle}",
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                },
                modifier = Modifier.testTag("host-chip-${host.fp.take(8)}"),
            )
        }
    }
}

/**
 * Composable because stringResource and MaterialTheme can only be read inside composition. The
 * when has no else branch, so it must cover every badge and any new badge needs a branch here to
 * compile. Problem badges use the error colour; in-progress and awaiting states use tertiary, and
 * idle ones use outline.
 */
@Composable
private fun badgeLook(badge: ConnectionBadge): Pair<String, Color> = when (badge) {
    ConnectionBadge.CONNECTING ->
        stringResource(R.string.remote_sessions_badge_connecting) to MaterialTheme.colorScheme.tertiary

    ConnectionBadge.CONNECTED ->
        stringResource(R.string.remote_sessions_badge_connected) to MaterialTheme.colorScheme.primary

    ConnectionBadge.DISCONNECTED ->
        stringResource(R.string.remote_sessions_badge_disconnected) to MaterialTheme.colorScheme.outline

    ConnectionBadge.REVOKED ->
        stringResource(R.string.remote_sessions_badge_revoked) to MaterialTheme.colorScheme.error

    ConnectionBadge.AUTH_FAILED ->
        stringResource(R.string.remote_sessions_badge_authFailed) to MaterialTheme.colorScheme.error

    ConnectionBadge.PROTOCOL_MISMATCH ->
        stringResource(R.string.remote_sessions_badge_protocolMismatch) to MaterialTheme.colorScheme.error

    ConnectionBadge.FINGERPRINT_MISMATCH ->
        stringResource(R.string.remote_sessions_badge_fingerprintMismatch) to MaterialTheme.colorScheme.error

    ConnectionBadge.LOGIN_REQUIRED ->
        stringResource(R.string.remote_sessions_badge_loginRequired) to MaterialTheme.colorScheme.error

    // Not-approved reuses the awaiting-approval string that session tiles also show, not a
    // badge-specific one.
    ConnectionBadge.NOT_APPROVED ->
        stringResource(R.string.remote_sessions_awaitingApproval) to MaterialTheme.colorScheme.tertiary

    ConnectionBadge.ACCOUNT_MISMATCH ->
        stringResource(R.string.remote_sessions_badge_accountMismatch) to MaterialTheme.colorScheme.error

    ConnectionBadge.REMOTE_UNAVAILABLE ->
        stringResource(R.string.remote_sessions_badge_remoteUnavailable) to MaterialTheme.colorScheme.outline
}

/**
 * A tinted card with a title, a body and a primary button, plus an optional secondary button
 * before it. The test tags are applied only when given.
 */
@Composable
private fun NoticeCard(
    title: String,
    body: String,
    bodyTag: String? = null,
    action: String,
    actionTag: String? = null,
    onAction: () -> Unit,
    secondary: String? = null,
    onSecondary: (() -> Unit)? = null,
) {
    // errorContainer at 45% alpha tints every notice card, including the ones that only ask for a
    // reconnect.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.45f),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
            Text(
                body,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = bodyTag?.let { Modifier.testTag(it) } ?: Modifier,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The secondary button needs both its text and its callback; if only one is given,
                // it is left out silently.
                if (secondary != null && onSecondary != null) {
                    TextButton(onClick = onSecondary) { Text(secondary) }
                }
                Button(onClick = onAction, modifier = actionTag?.let { Modifier.testTag(it) } ?: Modifier) { Text(action) }
            }
        }
    }
}

/**
 * The message depends on the badge, and a reconnect button appears in some cases.
 */
@Composable
private fun EmptyList(
    state: SessionsState,
    onRetry: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Only connected and revoked get their own wording; every other badge shares the offline
        // message.
        val text = when (state.badge) {
            ConnectionBadge.CONNECTED -> stringResource(R.string.remote_sessions_empty_connected)
            ConnectionBadge.REVOKED -> stringResource(R.string.remote_sessions_empty_revoked)
            else -> stringResource(R.string.remote_sessions_empty_offline)
        }
        Text(
            text,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Retry is offered only when disconnected and the badge needs no user action.
        if (state.badge != ConnectionBadge.CONNECTED && !state.badge.needsUserAction) {
            Button(onClick = onRetry) { Text(stringResource(R.string.remote_sessions_reconnect)) }
        }
    }
}

/**
 * A two-column grid filling the rest of the column, with 16dp bottom padding so the last row
 * clears the screen edge.
 */
@Composable
private fun SessionList(
    state: SessionsState,
    onOpenSession: (SessionInfo) -> Unit,
) {
    LazyVerticalGrid(
        columns = GridCells.Fixed(2),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Session ids are the item keys, so they must be unique within state.sessions.
        items(state.sessions, key = { it.sid }) { session ->
            SessionTile(session, onClick = { onOpenSession(session) })
        }
    }
}

/**
 * One clickable card per session, with a coloured top strip, title, working directory and a status
 * row.
 */
@Composable
private fun SessionTile(session: SessionInfo, onClick: () -> Unit) {
    // Awaiting approval is checked before running, so a session that is both shows as awaiting
    // approval.
    val (statusText, statusColor) = when {
        session.awaitingApproval ->
            stringResource(R.string.remote_sessions_awaitingApproval) to MaterialTheme.colorScheme.tertiary

        session.running ->
            stringResource(R.string.remote_sessions_tile_running) to MaterialTheme.colorScheme.primary

        else ->
            stringResource(R.string.remote_sessions_tile_idle) to MaterialTheme.colorScheme.onSurfaceVariant
    }
    // The whole card is clickable, and its tag carries the session id so tests can target one
    // tile.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .testTag("session-tile-${session.sid}"),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
    ) {
        // The 4dp strip across the top of the card uses the same status colour as the dot and the
        // status text below.
        Box(
            Modifier
                .fillMaxWidth()
                .height(4.dp)
                .background(statusColor),
        )
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Blank titles fall back to the working directory.
            val title = session.title?.takeIf { it.isNotBlank() } ?: session.cwd
            Text(
                title,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The working directory is always shown in monospace, even when it already serves as
            // the title above.
            Text(
                session.cwd,
                style = MaterialTheme.typography.labelSmall.copy(fontFamily = FontFamily.Monospace),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(6.dp).clip(CircleShape).background(statusColor))
                Text(statusText, style = MaterialTheme.typography.labelMedium, color = statusColor)
                // The model name appears only when present and not blank.
                session.model?.takeIf { it.isNotBlank() }?.let {
                    Text(
                        it,
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // Last-activity time, right-aligned on the same row.
                session.lastActivity?.takeIf { it.isNotBlank() }?.let { raw ->
                    Spacer(Modifier.weight(1f))
                    // raw is already known to be non-blank here, and activityLabel trims it again
                    // itself.
                    Text(
                        activityLabel(raw.trim()),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        modifier = Modifier.testTag("session-activity-${session.sid}"),
                    )
                }
            }
        }
    }
}

/**
 * Built once and shared; DateTimeFormatter is immutable, and withZone returns a new formatter for
 * each call. The pattern gives a 24-hour clock.
 */
private val ACTIVITY_CLOCK: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

/**
 * Human-readable "last activity" label for a session tile, e.g. "14:23".
 * Renders just the clock time in the given zone to keep the tile compact.
 * Falls back to an HH:MM taken after a 'T', or a truncated prefix of the raw
 * value, if it can't be parsed; never throws.
 */
internal fun activityLabel(raw: String, zone: ZoneId = ZoneId.systemDefault()): String {
    // The parsers are given the trimmed value, so surrounding whitespace does not make an instant
    // fail to parse.
    val s = raw.trim()
    // Try a true instant first ("…Z" or with offset), then a bare offset date-time.
    val instant = runCatching { Instant.parse(s) }.getOrNull()
        ?: runCatching { OffsetDateTime.parse(s).toInstant() }.getOrNull()
    // Formats in the target zone: for example, an instant at 14:23 UTC with a UTC+2 zone gives
    // "16:23".
    if (instant != null) return ACTIVITY_CLOCK.withZone(zone).format(instant)
    // Fallback: pull an HH:MM out of a "…THH:MM[:SS]" shaped value.
    val time = s.substringAfter('T', "").take(5)
    // It accepts only five characters with a colon in the middle; anything else, such as a value
    // with no 'T', falls through to the raw prefix.
    if (time.length == 5 && time[2] == ':') return time
    // The prefix is taken from the untrimmed argument and is at most 16 characters, so it can stay
    // short on the tile's single line.
    return raw.take(16) // last resort: short prefix, still bounded
}

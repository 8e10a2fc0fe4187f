/*
 * Holds what the sessions screen shows, and withConnection derives the badge and detail line from
 * each transport state without touching the list. Connected joins host, user when not blank and
 * "evo <version>" with " · ", so host "pi", blank user and version 2 give "pi · evo 2". Each known
 * AuthFailed code gets its own badge, version_unsupported and bad_frame share PROTOCOL_MISMATCH,
 * and any other code gets AUTH_FAILED with the code passed into the text.
 */
package com.dalvitro.evoandroid.feature.sessions

import com.dalvitro.evoandroid.protocol.SessionInfo
import com.dalvitro.evoandroid.transport.ConnectionState

data class SessionsState(
    val badge: ConnectionBadge = ConnectionBadge.DISCONNECTED,
    val detail: UiText = UiText.Raw(""),
    val sessions: List<SessionInfo> = emptyList(),
) {
    /**
     * Reflects only the list, so it is also true before the first Sessions message arrives.
     */
    val isEmpty: Boolean get() = sessions.isEmpty()
}

/**
 * Maps the transport-layer [ConnectionState] into the sessions state: a summary badge plus a detail line.
 */
internal fun SessionsState.withConnection(state: ConnectionState): SessionsState = when (state) {
    ConnectionState.Idle -> copy(badge = ConnectionBadge.DISCONNECTED, detail = UiText.Res(R.string.remote_sessions_detail_idle))
    is ConnectionState.Connecting -> copy(badge = ConnectionBadge.CONNECTING, detail = UiText.Res(R.string.remote_sessions_detail_connecting, listOf(state.attempt)))
    // Connecting, Authenticating and Waiting share the CONNECTING badge; only the detail tells
    // them apart, and Connecting and Waiting pass the attempt number as a format argument.
    ConnectionState.Authenticating -> copy(badge = ConnectionBadge.CONNECTING, detail = UiText.Res(R.string.remote_sessions_detail_authenticating))
    is ConnectionState.Connected -> copy(
        badge = ConnectionBadge.CONNECTED,
        detail = UiText.Raw(listOfNotNull(state.host, state.user.takeIf { it.isNotBlank() }, "evo ${state.version}").joinToString(" · ")),
    )
    is ConnectionState.Waiting -> copy(badge = ConnectionBadge.CONNECTING, detail = UiText.Res(R.string.remote_sessions_detail_waiting, listOf(state.delayMillis / 1000, state.attempt)))
    // A fingerprint mismatch gets its own badge, separate from the AuthFailed codes that follow.
    ConnectionState.FingerprintMismatch -> copy(badge = ConnectionBadge.FINGERPRINT_MISMATCH, detail = UiText.Res(R.string.remote_sessions_detail_fingerprint))
    is ConnectionState.AuthFailed -> when (state.code) {
        "login_required" -> copy(badge = ConnectionBadge.LOGIN_REQUIRED, detail = UiText.Res(R.string.remote_sessions_detail_loginRequired))
        "remote_unavailable" -> copy(badge = ConnectionBadge.REMOTE_UNAVAILABLE, detail = UiText.Res(R.string.remote_sessions_detail_remoteUnavailable))
        "device_revoked" -> copy(badge = ConnectionBadge.REVOKED, detail = UiText.Res(R.string.remote_sessions_detail_revoked))
        "not_approved" -> copy(badge = ConnectionBadge.NOT_APPROVED, detail = UiText.Res(R.string.remote_sessions_detail_notApproved))
        "account_mismatch" -> copy(badge = ConnectionBadge.ACCOUNT_MISMATCH, detail = UiText.Res(R.string.remote_sessions_detail_accountMismatch))
        "version_unsupported", "bad_frame" -> copy(badge = ConnectionBadge.PROTOCOL_MISMATCH, detail = UiText.Res(R.string.remote_sessions_detail_protocolMismatch))
        else -> copy(badge = ConnectionBadge.AUTH_FAILED, detail = UiText.Res(R.string.remote_sessions_detail_authFailed, listOf(state.code)))
    }
    // Closed and Idle share the DISCONNECTED badge and differ only in their detail string.
    ConnectionState.Closed -> copy(badge = ConnectionBadge.DISCONNECTED, detail = UiText.Res(R.string.remote_sessions_detail_closed))
}

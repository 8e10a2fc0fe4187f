package com.dalvitro.evoandroid.feature.sessions

import com.dalvitro.evoandroid.R
import com.dalvitro.evoandroid.transport.ConnectionState

/**
 * Maps the transport-layer [ConnectionState] into the sessions state: a summary badge plus a detail line.
 */
internal fun SessionsState.withConnection(state: ConnectionState): SessionsState = when (state) {
    // Idle and Closed share the DISCONNECTED badge, so only the detail text tells them apart.
    ConnectionState.Idle -> copy(connectionBadge = ConnectionBadge.DISCONNECTED, connectionDetail = UiText.Res(R.string.remote_sessions_detail_idle))
    is ConnectionState.Connecting -> copy(connectionBadge = ConnectionBadge.CONNECTING, connectionDetail = UiText.Res(R.string.remote_sessions_detail_connecting, listOf(state.attempt)))
    // Connecting, Authenticating and Waiting all show CONNECTING. Connected drops a null host and
    // a blank user, then joins with " · ": host "h", blank user, version 2 gives "h · evo 2".
    // Waiting passes delayMillis / 1000, so 3000 becomes 3.
    ConnectionState.Authenticating -> copy(connectionBadge = ConnectionBadge.CONNECTING, connectionDetail = UiText.Res(R.string.remote_sessions_detail_authenticating))
    is ConnectionState.Connected -> copy(
        connectionBadge = ConnectionBadge.CONNECTED,
        connectionDetail = UiText.Raw(listOfNotNull(state.host, state.user.takeIf { it.isNotBlank() }, "evo ${state.version}").joinToString(" · ")),
    )
    is ConnectionState.Waiting -> copy(connectionBadge = ConnectionBadge.CONNECTING, connectionDetail = UiText.Res(R.string.remote_sessions_detail_waiting, listOf(state.delayMillis / 1000, state.attempt)))
    // The AuthFailed codes below are matched exactly. version_unsupported and bad_frame share one
    // badge, and any other code shows AUTH_FAILED with the raw code as its argument.
    ConnectionState.FingerprintMismatch -> copy(connectionBadge = ConnectionBadge.FINGERPRINT_MISMATCH, connectionDetail = UiText.Res(R.string.remote_sessions_detail_fingerprint))
    is ConnectionState.AuthFailed -> when (state.code) {
        "login_required" -> copy(connectionBadge = ConnectionBadge.LOGIN_REQUIRED, connectionDetail = UiText.Res(R.string.remote_sessions_detail_loginRequired))
        "remote_unavailable" -> copy(connectionBadge = ConnectionBadge.REMOTE_UNAVAILABLE, connectionDetail = UiText.Res(R.string.remote_sessions_detail_remoteUnavailable))
        "device_revoked" -> copy(connectionBadge = ConnectionBadge.REVOKED, connectionDetail = UiText.Res(R.string.remote_sessions_detail_revoked))
        "not_approved" -> copy(connectionBadge = ConnectionBadge.NOT_APPROVED, connectionDetail = UiText.Res(R.string.remote_sessions_detail_notApproved))
        "account_mismatch" -> copy(connectionBadge = ConnectionBadge.ACCOUNT_MISMATCH, connectionDetail = UiText.Res(R.string.remote_sessions_detail_accountMismatch))
        "version_unsupported", "bad_frame" -> copy(connectionBadge = ConnectionBadge.PROTOCOL_MISMATCH, connectionDetail = UiText.Res(R.string.remote_sessions_detail_protocolMismatch))
        else -> copy(connectionBadge = ConnectionBadge.AUTH_FAILED, connectionDetail = UiText.Res(R.string.remote_sessions_detail_authFailed, listOf(state.code)))
    }
    ConnectionState.Closed -> copy(connectionBadge = ConnectionBadge.DISCONNECTED, connectionDetail = UiText.Res(R.string.remote_sessions_detail_closed))
}

package com.dalvitro.evoandroid.feature.sessions

import com.dalvitro.evoandroid.protocol.SessionInfo

data class SessionsState(
    val badge: ConnectionBadge = ConnectionBadge.DISCONNECTED,
    val detail: UiText = UiText.Raw(""),
    val sessions: List<SessionInfo> = emptyList(),
) {
    /**
     * Also true before any Sessions frame has arrived.
     */
    val isEmpty: Boolean get() = sessions.isEmpty()
}

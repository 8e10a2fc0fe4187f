package com.dalvitro.evoandroid.protocol

import kotlinx.serialization.Serializable

/** Message carrying the list of known sessions. */
@Serializable
data class Sessions(val sessions: List<SessionInfo>) : Message {
    /**
     * No backing field, so kotlinx.serialization leaves it out of the encoding.
     */
    override val type: MessageType
        get() = MessageType.SESSIONS
}

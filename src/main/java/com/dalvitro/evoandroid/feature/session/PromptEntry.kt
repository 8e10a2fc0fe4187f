package com.dalvitro.evoandroid.feature.session

import kotlinx.serialization.Serializable

/** A prompt text the user sent but the server has not (yet) confirmed. */
@Serializable
data class PromptEntry(
    val clientMsgId: String,
    val text: String,
    val status: PromptStatus,
    val reason: String? = null,
    /** The prompt was handed to a socket, so only the ack can still be missing. */
    val sent: Boolean = false,
) {
    /** The hold set by [PromptOutbox.markTimedOut], not a server answer. */
    val timedOut: Boolean get() = status == PromptStatus.FAILED && reason == ACK_TIMEOUT

    /**
     * timedOut matches this exact reason, so a FAILED ack from the server with any other reason
     * can never be resolved again.
     */
    companion object {
        /** The reason a timed-out PromptEntry carries. */
        const val ACK_TIMEOUT = "ack_timeout"
    }
}

package com.dalvitro.evoandroid.protocol

/**
 * One decoded message plus its envelope fields. The typed [message] body is accompanied by
 * [type]/[id]/[ts]; [sid]/[seq] are set on per-session frames and may be null otherwise.
 */
data class Frame(
    val id: String,
    val ts: String,
    val message: Message,
    val sid: String? = null,
    val seq: Long? = null,
) {
    /**
     * This is derived from message, so the envelope type always matches the body class.
     */
    val type: MessageType get() = message.type
}

/*
 * Maps protocol message kinds to wire names and travel direction, with flags for session frames
 * and sid requirement; the companion resolves an incoming wire name plus direction back to a kind.
 */
package com.dalvitro.evoandroid.protocol

enum class MessageType(
    val wire: String,
    val direction: Direction,
    val sessionFrame: Boolean = false,
    val requiresSid: Boolean = false,
) {
    CHALLENGE("challenge", Direction.HOST_TO_DEVICE),
    PAIR("pair", Direction.DEVICE_TO_HOST),
    PAIRED("paired", Direction.HOST_TO_DEVICE),
    AUTH("auth", Direction.DEVICE_TO_HOST),
    AUTH_OK("auth.ok", Direction.HOST_TO_DEVICE),
    HELLO("hello", Direction.DEVICE_TO_HOST),
    SESSIONS("sessions", Direction.HOST_TO_DEVICE),
    EVENT("event", Direction.HOST_TO_DEVICE, sessionFrame = true),
    DELTA("delta", Direction.HOST_TO_DEVICE, requiresSid = true),
    APPROVAL_REQUEST("approval.request", Direction.HOST_TO_DEVICE, sessionFrame = true),
    APPROVAL_ANSWER("approval.answer", Direction.DEVICE_TO_HOST, requiresSid = true),
    APPROVAL_RESOLVED("approval.resolved", Direction.HOST_TO_DEVICE, sessionFrame = true),
    MODELS("models", Direction.HOST_TO_DEVICE, sessionFrame = true),
    STATUS("status", Direction.HOST_TO_DEVICE, requiresSid = true),
    PROMPT_SUBMIT("prompt.submit", Direction.DEVICE_TO_HOST, requiresSid = true),
    SESSION_INTERRUPT("session.interrupt", Direction.DEVICE_TO_HOST, requiresSid = true),
    RESYNC_REQUEST("resync", Direction.DEVICE_TO_HOST, requiresSid = true),
    RESYNC("resync", Direction.HOST_TO_DEVICE, requiresSid = true),
    ACK("ack", Direction.HOST_TO_DEVICE),
    ERROR("error", Direction.HOST_TO_DEVICE);

    companion object {
        /**
         * Keyed on the pair, not the name alone, because "resync" is used in both directions; a
         * name-only map would keep just one of RESYNC_REQUEST and RESYNC.
         */
        private val byKey = entries.associateBy { it.wire to it.direction }

        /**
         * Returns null for an unknown name or a name in the wrong direction, e.g. fromWire("ack",
         * DEVICE_TO_HOST).
         */
        fun fromWire(wire: String, from: Direction): MessageType? = byKey[wire to from]
    }
}

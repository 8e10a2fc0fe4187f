/*
 * Sealed root for protocol messages; each implementer reports its MessageType tag.
 */
package com.dalvitro.evoandroid.protocol

sealed interface Message {
    val type: MessageType
}

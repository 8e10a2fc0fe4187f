/*
 * Payload-free singleton message whose type always reports SESSION_INTERRUPT.
 */
package com.dalvitro.evoandroid.protocol

data object SessionInterrupt : Message {
    override val type: MessageType
        get() = MessageType.SESSION_INTERRUPT
}

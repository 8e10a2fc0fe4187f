/*
 * A body-less resync.request message whose type always reports MessageType.RESYNC_REQUEST.
 */
package com.dalvitro.evoandroid.protocol

/** A `resync.request` message. */
data object ResyncRequest : Message {
    override val type: MessageType get() = MessageType.RESYNC_REQUEST
}

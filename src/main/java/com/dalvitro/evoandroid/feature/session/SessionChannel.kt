/*
 * Transport contract a session reads frames and authentication state from, and writes through.
 */
package com.dalvitro.evoandroid.feature.session

import com.dalvitro.evoandroid.protocol.Message
import com.dalvitro.evoandroid.transport.Incoming
import kotlinx.coroutines.flow.Flow

/** 세션이 쓰는 전송 통로. */
interface SessionChannel {
    val incoming: Flow<Incoming>
    val authenticated: Flow<Boolean>
    /**
     * Returns whether the message was written; the controller passes a prompt's id as frameId.
     */
    fun send(message: Message, sid: String? = null, frameId: String? = null): Boolean
    fun requestResync(sid: String): Boolean
}

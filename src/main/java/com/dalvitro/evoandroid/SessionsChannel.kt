/*
 * Adapts SessionsController to the SessionChannel interface by delegating every member unchanged
 * to the wrapped controller.
 */
package com.dalvitro.evoandroid

import com.dalvitro.evoandroid.feature.session.SessionChannel
import com.dalvitro.evoandroid.feature.sessions.SessionsController
import com.dalvitro.evoandroid.protocol.Message
import com.dalvitro.evoandroid.transport.Incoming
import kotlinx.coroutines.flow.Flow

/**
 * SessionsController를 기능 모듈의 SessionChannel 계약에 맞춰 어댑팅한다.
 */
class SessionsChannel(private val sessions: SessionsController) : SessionChannel {
    /**
     * The getter reads the controller's flow on every access and does not cache it.
     */
    override val incoming: Flow<Incoming> get() = sessions.incoming
    override val authenticated: Flow<Boolean> get() = sessions.authenticated

    /**
     * The Boolean result is passed through exactly as the controller returns it.
     */
    override fun send(message: Message, sid: String?, frameId: String?): Boolean =
        sessions.send(message, sid, frameId)

    override fun requestResync(sid: String): Boolean = sessions.requestResync(sid)
}

package com.dalvitro.evoandroid.transport

import com.dalvitro.evoandroid.protocol.Frame
import com.dalvitro.evoandroid.protocol.SeqTracker

/**
 * A received frame with its optional sequence verdict.
 *
 * @property frame the received frame.
 * @property seq the sequence verdict, or `null` if there is none.
 */
data class Incoming(
    val frame: Frame,
    val seq: SeqTracker.Result? = null
)

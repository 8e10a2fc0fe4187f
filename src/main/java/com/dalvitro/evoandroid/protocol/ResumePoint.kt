package com.dalvitro.evoandroid.protocol

import kotlinx.serialization.Serializable

/**
 * A resume cursor: the host epoch and the last event sequence seen for it.
 */
@Serializable
data class ResumePoint(
    val epoch: String,
    val seq: Long,
)

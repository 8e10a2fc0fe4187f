package com.dalvitro.evoandroid.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Metadata for one Evo session, embedded in [Sessions]. */
@Serializable
data class SessionInfo(
    val sid: String,
    val epoch: String,
    val cwd: String,
    val title: String? = null,
    val model: String? = null,
    val running: Boolean = false,
    @SerialName("awaiting_approval") val awaitingApproval: Boolean = false,
    @SerialName("last_activity") val lastActivity: String? = null,
    val pid: Long? = null,
)

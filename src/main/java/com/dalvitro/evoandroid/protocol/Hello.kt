/*
 * Serializable device-to-host hello carrying resume points per string key, empty by default.
 */
package com.dalvitro.evoandroid.protocol

import kotlinx.serialization.Serializable

@Serializable
data class Hello(
    val resume: Map<String, ResumePoint> = emptyMap(),
) : Message {
    override val type: MessageType get() = MessageType.HELLO
}

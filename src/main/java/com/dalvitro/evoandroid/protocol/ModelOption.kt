/*
 * Serializable model choice; label defaults to the id, current to false.
 */
package com.dalvitro.evoandroid.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ModelOption(
    val id: String,
    val label: String = id,
    val current: Boolean = false,
)

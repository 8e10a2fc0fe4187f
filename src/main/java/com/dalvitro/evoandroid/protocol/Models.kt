package com.dalvitro.evoandroid.protocol

import kotlinx.serialization.Serializable

/** `models` — the current [model] and [provider], and the list of [models] to pick from.
 *  [truncated] flags that the list is not complete. */
@Serializable
data class Models(
    val model: String = "",
    val provider: String = "",
    val truncated: Boolean = false,
    val models: List<ModelOption> = emptyList(),
) : Message { override val type get() = MessageType.MODELS }

/*
 * A serializable message whose snake_case JSON keys map to camelCase fields; a missing phase
 * decodes as an empty string and every other missing field decodes as null.
 */
package com.dalvitro.evoandroid.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Status message reporting the current phase, active tool and retry state. */
@Serializable
data class Status(
    val phase: String = "",
    @SerialName("phase_since") val phaseSince: String? = null,
    @SerialName("run_started_at") val runStartedAt: String? = null,
    @SerialName("tool_use_id") val toolUseId: String? = null,
    @SerialName("tool_name") val toolName: String? = null,
    @SerialName("input_summary") val inputSummary: String? = null,
    val retry: RetryInfo? = null,
) : Message {
    /**
     * A getter with no backing field, so kotlinx.serialization does not encode it, and every
     * instance reports STATUS.
     */
    override val type: MessageType
        get() = MessageType.STATUS
}

/*
 * Serializable Message for an approval prompt; its type is always APPROVAL_REQUEST.
 */
package com.dalvitro.evoandroid.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * The JSON must contain approval_id, tool and options; any other key that is missing falls back to
 * its default.
 */
@Serializable
data class ApprovalRequest(
    @SerialName("approval_id") val approvalId: String,
    val tool: String,
    val input: JsonObject = JsonObject(emptyMap()),
    val reason: String? = null,
    val options: List<ApprovalChoice>,
    @SerialName("session_scope") val sessionScope: List<String> = emptyList(),
    @SerialName("persist_rule") val persistRule: String? = null,
) : Message {
  /**
   * This getter has no backing field, so the serializer neither reads nor writes it.
   */
  override val type: MessageType
    get() = MessageType.APPROVAL_REQUEST
}

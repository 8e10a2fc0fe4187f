/*
 * Streaming delta message whose text is of a given kind and is optionally tied to a tool use.
 */
package com.dalvitro.evoandroid.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** `delta`：流式增量 */
@Serializable
data class Delta(
  val kind: DeltaKind,
  val text: String,
  @SerialName("tool_use_id") val toolUseId: String? = null,
) : Message {
  /**
   * This getter has no backing field, so serialization leaves the type out of the body.
   */
  override val type: MessageType get() = MessageType.DELTA
}

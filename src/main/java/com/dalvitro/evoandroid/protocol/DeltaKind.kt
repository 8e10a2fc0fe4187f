/*
 * Kinds of streamed delta, each serialized under the lowercase snake_case name given in its
 * SerialName.
 */
package com.dalvitro.evoandroid.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class DeltaKind {
  @SerialName("text") TEXT,
  @SerialName("thinking") THINKING,
  @SerialName("tool_output") TOOL_OUTPUT,
}

/*
 * Approval answers; each one serializes as its lowercase SerialName, such as "once", not its
 * constant name.
 */
package com.dalvitro.evoandroid.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ApprovalChoice {
  @SerialName("deny") DENY,
  @SerialName("once") ONCE,
  @SerialName("session") SESSION,
  @SerialName("project") PROJECT,
  @SerialName("user") USER,
}

/*
 * Serializable retry state: attempt and max default to 0, and the optional retry_at key defaults
 * to null.
 */
package com.dalvitro.evoandroid.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RetryInfo(
    val attempt: Int = 0,
    val max: Int = 0,
    @SerialName("retry_at") val retryAt: String? = null,
)

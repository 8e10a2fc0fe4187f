/*
 * Carries the host's confirmation that the control connection is authenticated. device_id maps
 * from snake_case JSON, and when absent, user defaults to empty and fp to null.
 */
package com.dalvitro.evoandroid.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 控制连接已正式鉴权。 */
@Serializable
data class AuthOk(
    @SerialName("device_id") val deviceId: String,
    val host: String,
    val version: String,
    /** 创建会话的认证用户。 */
    val user: String = "",
    val fp: String? = null,
) : Message {
    /**
     * A fixed AUTH_OK tag, whatever the payload fields hold.
     */
    override val type get() = MessageType.AUTH_OK
    /** 显示给用户的会话身份："host · user"；user 为空白时仅为 host。 */
    val displayName: String get() = if (user.isBlank()) host else "$host · $user"
}

package com.dalvitro.evoandroid.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * OIDC configuration for authentication.
 */
@Serializable
data class OidcConfig(
    val issuer: String,
    @SerialName("client_id") val clientId: String,
    @SerialName("redirect_uri") val redirectUri: String,
    val scopes: List<String> = listOf("openid", "profile", "email"),
)

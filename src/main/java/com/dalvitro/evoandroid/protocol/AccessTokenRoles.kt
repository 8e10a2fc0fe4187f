package com.dalvitro.evoandroid.protocol

import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Reads the JWT access token's claims without verifying the signature.
 */
object AccessTokenRoles {

    const val API_CLIENT = "evo-api"

    /** Client roles that count as approved. */
    val APPROVED_ROLES = setOf("user", "admin")

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Approved only when the token's payload carries one of the [APPROVED_ROLES] on `resource_access["evo-api"].roles`.
     * Returns null when the token has no decodable payload.
     */
    fun isApproved(accessToken: String?): Boolean? {
        val claims = payloadOf(accessToken) ?: return null
        val roles = (claims["resource_access"] as? JsonObject)
            ?.get(API_CLIENT)
            ?.let { it as? JsonObject }
            ?.get("roles")
            ?.let { it as? JsonArray }
            ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
            .orEmpty()
        return roles.any { it in APPROVED_ROLES }
    }

    private fun payloadOf(accessToken: String?): JsonObject? {
        if (accessToken == null) return null
        val parts = accessToken.split('.')
        if (parts.size < 2 || parts[1].isEmpty()) return null
        return try {
            val bytes = Base64.getUrlDecoder().decode(parts[1])
            json.parseToJsonElement(String(bytes, Charsets.UTF_8)) as? JsonObject
        } catch (_: IllegalArgumentException) {
            null
        }
    }
}

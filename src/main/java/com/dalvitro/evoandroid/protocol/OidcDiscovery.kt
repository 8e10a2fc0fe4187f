package com.dalvitro.evoandroid.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class OidcDiscovery(
    val issuer: String,
    @SerialName("authorization_endpoint") val authorizationEndpoint: String,
    @SerialName("token_endpoint") val tokenEndpoint: String,
    @SerialName("jwks_uri") val jwksUri: String? = null,
    @SerialName("end_session_endpoint") val endSessionEndpoint: String? = null,
    @SerialName("revocation_endpoint") val revocationEndpoint: String? = null,
    @SerialName("code_challenge_methods_supported") val codeChallengeMethods: List<String> = emptyList(),
) {
    /** True when the issuer advertises the S256 PKCE code challenge method. */
    val supportsS256: Boolean get() = codeChallengeMethods.contains("S256")

    companion object {
        // Providers publish many more metadata fields; ignoring unknown keys keeps those from
        // failing the decode.
        private val json = Json { ignoreUnknownKeys = true }

        /**
         * Parses a discovery document and enforces the issuer string-equality check. Returns `null`
         * for malformed JSON, a missing required endpoint, or an issuer mismatch.
         */
        fun parse(body: String, expectedIssuer: String): OidcDiscovery? = try {
            val discovery = json.decodeFromString(serializer(), body)
            when {
                // Exact comparison, so an issuer differing only by a trailing slash is rejected,
                // even though url() strips it.
                discovery.issuer != expectedIssuer -> null
                discovery.authorizationEndpoint.isBlank() || discovery.tokenEndpoint.isBlank() -> null
                else -> discovery
            }
        } catch (e: Exception) {
            // Bad JSON and missing required fields both throw during decoding; every cause
            // collapses to null.
            null
        }

        /** Canonical discovery URL for an [issuer]. */
        fun url(issuer: String): String = issuer.trimEnd('/') + "/.well-known/openid-configuration"
    }
}

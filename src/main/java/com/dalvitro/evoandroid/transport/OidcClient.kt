package com.dalvitro.evoandroid.transport

import com.dalvitro.evoandroid.protocol.OidcAuthRequest
import com.dalvitro.evoandroid.protocol.OidcConfig
import com.dalvitro.evoandroid.protocol.OidcDiscovery
import com.dalvitro.evoandroid.protocol.TokenFailure
import com.dalvitro.evoandroid.protocol.TokenResponseParser
import com.dalvitro.evoandroid.protocol.TokenResult

import java.io.IOException

import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * HTTP side of the OIDC login against [config]'s issuer: discovery, the token endpoint (code
 * exchange and refresh), revocation and the end-session URL. Decoding stays in the protocol
 * package ([OidcDiscovery.parse], [TokenResponseParser]).
 */
class OidcClient(private val config: OidcConfig) {

    /**
     * Fetches the issuer's discovery document. Null for a non-2xx answer or a document that
     * [OidcDiscovery.parse] refuses; a transport failure throws [IOException].
     */
    fun discover(): OidcDiscovery? {
        val request = Request.Builder()
            .url(OidcDiscovery.url(config.issuer))
            .header("Accept", "application/json")
            .build()
        return http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) null
            else OidcDiscovery.parse(response.body?.string().orEmpty(), config.issuer)
        }
    }

    /** Exchanges the authorization [code] with its PKCE [verifier] for tokens. */
    fun exchangeCode(discovery: OidcDiscovery, code: String, verifier: String): TokenResult =
        token(
            discovery,
            FormBody.Builder()
                .add("grant_type", "authorization_code")
                .add("code", code)
                .add("redirect_uri", config.redirectUri)
                .add("client_id", config.clientId)
                .add("code_verifier", verifier)
                .build(),
        )

    /** Trades [refreshToken] for a new grant. */
    fun refresh(discovery: OidcDiscovery, refreshToken: String): TokenResult =
        token(
            discovery,
            FormBody.Builder()
                .add("grant_type", "refresh_token")
                .add("refresh_token", refreshToken)
                .add("client_id", config.clientId)
                .build(),
        )

    /**
     * Revokes [refreshToken] (RFC 7009). Best effort: nothing happens when the issuer has no
     * revocation endpoint, and a refusal or an unreachable issuer is ignored, so logout goes on.
     */
    fun revokeRefreshToken(discovery: OidcDiscovery, refreshToken: String) {
        val endpoint = discovery.revocationEndpoint?.takeIf { it.isNotBlank() } ?: return
        val form = FormBody.Builder()
            .add("token", refreshToken)
            .add("token_type_hint", "refresh_token")
            .add("client_id", config.clientId)
            .build()
        try {
            http.newCall(Request.Builder().url(endpoint).post(form).build()).execute().close()
        } catch (e: IOException) {
            // Nothing to do: the tokens are already cleared on this side.
        }
    }

    /** End-session URL to open in the browser, or null when the issuer has none. */
    fun logoutUrl(discovery: OidcDiscovery, postLogoutRedirectUri: String, idTokenHint: String?): String? =
        OidcAuthRequest.logoutUrl(discovery, config, postLogoutRedirectUri, idTokenHint)

    // The status goes to the parser with the body, which decides success or the failure kind. A
    // transport failure counts as a server failure.
    private fun token(discovery: OidcDiscovery, form: FormBody): TokenResult {
        val request = Request.Builder()
            .url(discovery.tokenEndpoint)
            .header("Accept", "application/json")
            .post(form)
            .build()
        return try {
            http.newCall(request).execute().use { response ->
                TokenResponseParser.parse(
                    response.body?.string().orEmpty(),
                    response.code,
                    System.currentTimeMillis() / 1000,
                )
            }
        } catch (e: IOException) {
            TokenResult.Failure(TokenFailure.SERVER)
        }
    }

    private companion object {
        /** Shared by every instance: the login flow builds a client per call. */
        val http = OkHttpClient()
    }
}

package com.dalvitro.evoandroid.protocol

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Decodes an OIDC token-endpoint body into a [TokenResult].
 * **Pure**: bytes + status + clock → [TokenResult]. No IO.
 *
 * Decision order:
 *   401 → UNAUTHORIZED
 *   404 / 5xx → SERVER
 *   undecodable + 400 + invalid_grant → INVALID_GRANT
 *   undecodable + 400 → REJECTED
 *   undecodable otherwise / blank access_token → BAD_RESPONSE
 *   else → Success(expiresAt = now + expires_in)
 */
object TokenResponseParser {

    /**
     * Extra fields such as scope are skipped instead of failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    fun parse(body: String, status: Int, nowEpochSeconds: Long): TokenResult = when {
        // 401 is checked first, whatever error string the body carries.
        status == 401 -> TokenResult.Failure(TokenFailure.UNAUTHORIZED, errorCode(body))
        // Classed before decoding, so such a body never yields Success.
        status == 404 || status >= 500 -> TokenResult.Failure(TokenFailure.SERVER, errorCode(body))
        else -> {
            val response = try {
                json.decodeFromString(TokenResponse.serializer(), body)
            } catch (e: Exception) {
                // Reached when decoding throws, for example an error body lacking the required
                // access_token.
                val code = errorCode(body)
                when {
                    status == 400 && code == "invalid_grant" ->
                        TokenResult.Failure(TokenFailure.INVALID_GRANT, code)
                    status == 400 -> TokenResult.Failure(TokenFailure.REJECTED, code)
                    else -> TokenResult.Failure(TokenFailure.BAD_RESPONSE, code)
                }
                // falls through with the failure from the branch above
            }
            when (response) {
                is TokenResult.Failure -> response
                else -> {
                    // The try block only yields a TokenResponse here, so this cast holds.
                    val resp = response as TokenResponse
                    // A blank access_token still decodes, so it is rejected here. expires_in 3600
                    // at now 1000 gives an expiry of 4600; absent expires_in leaves it null.
                    if (resp.accessToken.isBlank())
                        TokenResult.Failure(TokenFailure.BAD_RESPONSE, errorCode(body))
                    else TokenResult.Success(
                        OidcTokens(
                            accessToken = resp.accessToken,
                            refreshToken = resp.refreshToken,
                            expiresAtEpochSeconds = resp.expiresIn?.let { nowEpochSeconds + it },
                            idToken = resp.idToken,
                        ),
                    )
                }
            }
        }
    }

    /** OAuth error body {"error":"invalid_grant"} — best-effort (null if not decodable). */
    private fun errorCode(body: String): String? = try {
        // A non-JSON body, or one without an error field, gives null.
        json.decodeFromString(ErrorBody.serializer(), body).error
    } catch (e: Exception) {
        null
    }

    @Serializable
    private data class ErrorBody(val error: String? = null)
}

/*
 * Builds the OIDC authorization and end-session URLs from discovery, config and PKCE values, and
 * reads the provider's redirect back. Outgoing values pass through encode, and incoming query
 * strings go through parseQuery, which decodes each key and value with decode. The pkce.state
 * placed in url must be passed later as expectedState to parseRedirect; isRedirect decides whether
 * a URI should be parsed at all.
 */
package com.dalvitro.evoandroid.protocol

import java.io.ByteArrayOutputStream

/**
 * Pure-Kotlin composition of the OIDC Authorization Code + PKCE request and parsing of its
 * redirect. No Android dependencies, so it is unit-testable on the JVM. The request uses
 * `response_type=code` and `code_challenge_method=S256`.
 */
object OidcAuthRequest {

    /** Build the authorization URL: `<authorization_endpoint>?client_id=…&response_type=code&…`. */
    fun url(
        discovery: OidcDiscovery,
        config: OidcConfig,
        pkce: Pkce,
        loginHint: String? = null,
        /** Force the provider's login screen even when the browser holds a live SSO session
         *  (`prompt=login`). */
        forcePrompt: Boolean = false,
    ): String {
        // Parameters keep insertion order, and optional ones are appended only when present and
        // non-blank.
        val params = buildList {
            add("client_id" to config.clientId)
            add("response_type" to "code")
            add("redirect_uri" to config.redirectUri)
            // Scopes are joined with a space, which encode turns into %20, so ["openid","profile"]
            // becomes openid%20profile.
            add("scope" to config.scopes.joinToString(" "))
            add("state" to pkce.state)
            add("code_challenge" to pkce.challenge)
            add("code_challenge_method" to "S256")
            loginHint?.takeIf { it.isNotBlank() }?.let { add("login_hint" to it) }
            if (forcePrompt) add("prompt" to "login")
        }
        return discovery.authorizationEndpoint + "?" + params.joinToString("&") { (k, v) -> "$k=${encode(v)}" }
    }

    /**
     * URL to end a provider SSO session (`discovery.endSessionEndpoint`). Returns `null` when the
     * provider's discovery doc has no (or a blank) `end_session_endpoint`. Blank optional
     * parameters are left out.
     */
    fun logoutUrl(
        discovery: OidcDiscovery,
        config: OidcConfig,
        postLogoutRedirectUri: String? = null,
        idTokenHint: String? = null,
    ): String? {
        // A null or blank endpoint returns null before any parameters are built.
        val endSession = discovery.endSessionEndpoint?.takeIf { it.isNotBlank() } ?: return null
        val params = buildList {
            add("client_id" to config.clientId)
            postLogoutRedirectUri?.takeIf { it.isNotBlank() }?.let { add("post_logout_redirect_uri" to it) }
            idTokenHint?.takeIf { it.isNotBlank() }?.let { add("id_token_hint" to it) }
        }
        return endSession + "?" + params.joinToString("&") { (k, v) -> "$k=${encode(v)}" }
    }

    /**
     * Validate the redirect and pull out the authorization code. Returns null when the `state`
     * does not match [expectedState], when the provider reported an error, or when no code is
     * present.
     */
    fun parseRedirect(uri: String, expectedState: String): String? {
        // A URI without '?' yields an empty query, so the map is empty, state cannot match, and
        // the result is null; any fragment is dropped.
        val query = uri.substringAfter('?', "").substringBefore('#')
        val params = parseQuery(query)
        // State is checked first, so a redirect with a foreign state is rejected even when it
        // carries a code.
        if (params["state"] != expectedState) return null
        if (params.containsKey("error")) return null
        return params["code"]?.takeIf { it.isNotBlank() }
    }

    /** The provider's reported error (`error` query parameter), if any. */
    fun errorOf(uri: String): String? =
        parseQuery(uri.substringAfter('?', "").substringBefore('#'))["error"]

    /** True when [uri] is the OIDC redirect (the registered redirect URI, ignoring its own query). */
    fun isRedirect(uri: String, config: OidcConfig): Boolean =
        uri.startsWith(config.redirectUri.substringBefore('?'), ignoreCase = true)

    /**
     * Parts without '=' are skipped, and for duplicate keys toMap keeps the last value.
     */
    private fun parseQuery(query: String): Map<String, String> =
        query.split('&').mapNotNull { part ->
            if (part.isBlank() || '=' !in part) null
            else decode(part.substringBefore('=')) to decode(part.substringAfter('='))
        }.toMap()

    /**
     * RFC 3986 percent-encoding: unreserved characters (`A-Z a-z 0-9 - . _ ~`) are left as-is and
     * everything else is encoded, so spaces are `%20`.
     */
    fun encode(value: String): String = buildString {
        // Works on UTF-8 bytes, so 'é' becomes the two escapes %C3%A9.
        for (b in value.toByteArray(Charsets.UTF_8)) {
            // Masks the signed Byte to 0..255, so 0xC3 becomes 195 instead of -61.
            val c = b.toInt() and 0xff
            val ch = c.toChar()
            // The c < 128 test matters because bytes such as 0xC3 map to Latin-1 letters that
            // isLetterOrDigit accepts; && binds tighter than ||.
            if (ch.isLetterOrDigit() && c < 128 || ch in "-._~") append(ch) else append('%').append("%02X".format(c))
        }
    }

    /** `application/x-www-form-urlencoded` decode (`+` → space, `%XX` → bytes). */
    internal fun decode(value: String): String {
        // Bytes are gathered first so multi-byte %XX sequences decode together as one UTF-8
        // character.
        val out = ByteArrayOutputStream()
        var i = 0
        while (i < value.length) {
            when (val ch = value[i]) {
                '+' -> { out.write(' '.code); i++ }
                '%' -> {
                    // A malformed escape such as "%G1" or a trailing "%" is written out literally
                    // and the scan moves one character on.
                    val hex = value.substringOrNull(i + 1, i + 3)
                    if (hex == null) { out.write(ch.code); i++ }
                    else { out.write(hex.toInt(16)); i += 3 }
                }
                else -> { out.write(ch.code); i++ }
            }
        }
        return out.toString(Charsets.UTF_8.name())
    }

    /**
     * Gives exactly two hex digits or null; for "%2" at the end, end exceeds length and null is
     * returned.
     */
    private fun String.substringOrNull(start: Int, end: Int): String? =
        if (start in 0..length && end <= length && end - start == 2) substring(start, end)
            .takeIf { s -> s.all { it.isDigit() || it in 'a'..'f' || it in 'A'..'F' } }
        else null
}

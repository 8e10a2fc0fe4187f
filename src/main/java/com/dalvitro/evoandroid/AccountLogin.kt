/*
 * Holds the fixed OIDC client settings and picks which of two issuers a login uses. issuerFor maps
 * a host name to an issuer, configFor wraps that issuer with the client id and redirect URI, and
 * isLoginRedirect recognises the matching callback. openBrowser hands the authorize URL to an
 * external browser.
 */
package com.dalvitro.evoandroid

import android.content.Context
import android.content.Intent
import android.net.Uri

import com.dalvitro.evoandroid.protocol.OidcConfig

/**
 * 개인/조직 OIDC provider endpoint와 클라이언트 설정.
 */
object AccountLogin {
    const val POST_LOGOUT_REDIRECT_URI = "com.dalvitro.evoandroid:/oauth2logout"

    private const val REDIRECT_URI = "com.dalvitro.evoandroid:/oauth2redirect"

    private const val CLIENT_ID = "your-client-id"

    val organizationIssuer: String = BuildConfig.ORG_ISSUER
    val personalIssuer: String = BuildConfig.PERSONAL_ISSUER
    val issuers: List<String> = listOf(organizationIssuer, personalIssuer)

    /**
     * A null host counts as empty and falls back to the organization issuer, while a host
     * containing "PERSONAL" in any case picks personalIssuer.
     */
    fun issuerFor(hostName: String?): String =
        if ((hostName ?: "").contains("personal", ignoreCase = true)) {
            personalIssuer
        } else {
            organizationIssuer
        }

    fun configFor(issuer: String) = OidcConfig(
        issuer = issuer,
        clientId = CLIENT_ID,
        redirectUri = REDIRECT_URI,
    )

    /**
     * The default config uses the personal issuer, not the organization issuer that issuerFor
     * falls back to.
     */
    val config: OidcConfig = configFor(personalIssuer)

    /** scheme과 path(`/oauth2redirect`)로 OIDC callback을 알아본다. */
    fun isLoginRedirect(uri: Uri): Boolean =
        uri.scheme.equals("com.dalvitro.evoandroid", ignoreCase = true) &&
            (uri.path ?: "").trimStart('/').equals("oauth2redirect", ignoreCase = true)

    fun openBrowser(context: Context, authorizeUrl: String) {
        // NEW_TASK lets a non-Activity context such as an application context start the browser,
        // which Android otherwise rejects.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(authorizeUrl))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}

package com.dalvitro.evoandroid

import android.content.Intent

/**
 * Recognizes the app's deep links: evo-remote pairing links and login/logout redirects.
 *
 * The intent layer is reduced to primitives (action string + data string) so this stays pure.
 */
object DeepLink {
    /**
     * The colon is part of the prefix, so a scheme that merely starts with "evo-remote" does not
     * match.
     */
    const val SCHEME = "evo-remote:"
    const val LOGIN_SCHEME = "com.dalvitro.evoandroid:"
    const val LOGOUT_PATH = "oauth2logout"

    /**
     * Only VIEW intents count; the trimmed URL is returned and the scheme match ignores case.
     */
    fun pairingInput(action: String?, data: String?): String? {
        if (action != Intent.ACTION_VIEW) return null
        val url = data?.trim() ?: return null
        return url.takeIf { it.startsWith(SCHEME, ignoreCase = true) }
    }

    /** The login redirect URL, or null for anything else, including a logout return. */
    fun loginRedirect(action: String?, data: String?): String? {
        if (action != Intent.ACTION_VIEW) return null
        val url = data?.trim() ?: return null
        // Logout links also start with LOGIN_SCHEME, so this check has to come before the prefix
        // match.
        if (isLogoutReturn(action, url)) return null
        return url.takeIf { it.startsWith(LOGIN_SCHEME, ignoreCase = true) }
    }

    /** Whether the link is the login scheme followed by the logout path (leading slashes ignored). */
    fun isLogoutReturn(action: String?, data: String?): Boolean {
        if (action != Intent.ACTION_VIEW) return false
        val url = data?.trim() ?: return false
        return url.startsWith(LOGIN_SCHEME, ignoreCase = true) &&
            url.substring(LOGIN_SCHEME.length).trimStart('/').startsWith(LOGOUT_PATH, ignoreCase = true)
    }
}

/*
 * Drives the sign-in flow end to end on a Robolectric host. The test clicks tagged Compose nodes,
 * reads the authorization URL the app opened with browserUrl, and hands it to the OIDC provider
 * from StandIns through openInBrowser. It signs in under a user name whose role list the test sets
 * in oidc.users. The provider records each grant in oidc.grants and each revoked refresh token in
 * oidc.revoked, and the assertions read both. setUp restarts the shared services and empties the
 * in-memory keystore before every test, and tests that change provider settings put them back in
 * finally blocks.
 */
package com.dalvitro.evoandroid

import android.content.Intent
import android.net.Uri
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.AndroidKeyStoreStandIn
import stubs.OidcProviderStandIn.Companion.APPROVED_USER
import stubs.OidcProviderStandIn.Companion.ORG
import stubs.RobolectricHost
import stubs.StandIns
import stubs.browserUrl
import stubs.loginState
import stubs.openInBrowser
import stubs.signIn

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    /**
     * A getter, so each use reads StandIns.oidc afresh rather than a value captured when the test
     * class was built.
     */
    private val oidc get() = StandIns.oidc

    @Before
    fun setUp() {
        StandIns.start()
        AndroidKeyStoreStandIn.install()
    }

    /**
     * Waits, through until, for the text of the given string resource, and returns whether it
     * appeared so callers can assert on it.
     */
    private fun RobolectricHost.shows(id: Int) = until { hasText(activity.getString(id)) }

    /**
     * Requires both the LoggedIn state and the pairing input on screen, not the state alone.
     */
    private fun RobolectricHost.signedIn() = until { loginState() == LoginState.LoggedIn && hasTag("pairing-input") }

    @Test
    fun gateSignsInAtTheChosenIssuerAndTheNextStartKeepsTheSession() {
        val host = RobolectricHost()
        host.until { host.hasTag("account-issuer-org") }
        host.click("account-issuer-org")
        // Picking the organization makes the gate show that issuer before any login starts.
        assertTrue(host.until { host.hasText(oidc.orgIssuer) })
        host.click(ACCOUNT_LOGIN_TAG)
        val url = host.browserUrl()
        // The login must go to the chosen issuer and carry a PKCE challenge of method S256; the
        // URL itself is the failure message.
        assertTrue(url, url.startsWith("${oidc.orgIssuer}/") && "code_challenge_method=S256" in url)
        assertTrue(host.hasTag("login-working"))
        // An organization login is not held for approval, even for a user without a role.
        oidc.users["org-member"] = emptyList()
        host.openInBrowser(url, "org-member")
        assertTrue(host.signedIn())
        assertEquals(ORG, oidc.grants.last().realm)

        // A second host is a fresh app start: it reaches the signed-in screen with no browser
        // step, and its view model still names the organization issuer.
        val again = RobolectricHost()
        assertTrue(again.signedIn())
        assertEquals(oidc.orgIssuer, ViewModelProvider(again.activity)[AppViewModel::class.java].issuer)
    }

    @Test
    fun unapprovedUserWaitsUntilApprovedAndCanLogOut() {
        // A personal-issuer user with no roles gets signed in but is held on the pending screen.
        oidc.users["newcomer"] = emptyList()
        val host = RobolectricHost()
        host.until { host.hasTag(ACCOUNT_LOGIN_TAG) }
        host.click(ACCOUNT_LOGIN_TAG)
        host.openInBrowser(host.browserUrl(), "newcomer")
        assertTrue(host.until { host.hasTag("pending-root") })

        host.click("pending-logout")
        // Logging out from the pending screen opens the personal issuer's logout endpoint, and the
        // refresh token of the last grant has been revoked by then.
        assertTrue(host.browserUrl().startsWith("${oidc.personalIssuer}/protocol/openid-connect/logout?"))
        assertTrue(oidc.grants.last().refreshToken in oidc.revoked)
        assertTrue(host.until { host.hasTag("login-gate") })

        host.click(ACCOUNT_LOGIN_TAG)
        host.openInBrowser(host.browserUrl(), "newcomer")
        assertTrue(host.until { host.hasTag("pending-root") })
        // Once the role is granted, a recheck starts a new browser login, and this time it ends
        // signed in.
        oidc.users["newcomer"] = listOf("user")
        host.click("pending-recheck")
        host.openInBrowser(host.browserUrl(), "newcomer")
        assertTrue(host.signedIn())
    }

    @Test
    fun expiringTokenIsRefreshedAndARefusedRefreshSignsOut() {
        oidc.users["brief"] = listOf("user")
        // Inside the app's 60 s margin, so every use of the token asks for a fresh one.
        oidc.accessTokenSeconds = 30
        try {
            val host = RobolectricHost()
            host.signIn("brief")
            val viewModel = ViewModelProvider(host.activity)[AppViewModel::class.java]
            val token = viewModel.currentTokenForTest()
            // The lifetime is below the margin, so reading the token already caused a refresh
            // grant, and the token returned is that grant's access token.
            assertEquals("refresh_token", oidc.grants.last().grantType)
            assertEquals(oidc.grants.last().accessToken, token)

            // The service no longer knows the user: the refresh is refused and the app signs out.
            oidc.users.remove("brief")
            viewModel.currentTokenForTest()
            assertTrue(host.until { host.hasTag("login-gate") })
        } finally {
            // Restored in finally so that a failed assertion doesn't leave short-lived tokens for
            // later tests.
            oidc.accessTokenSeconds = 300
        }
    }

    @Test
    fun settingsLogoutRevokesAndEndsTheSessionInTheBrowser() {
        val host = RobolectricHost()
        host.signIn()
        val refreshToken = oidc.grants.last().refreshToken
        host.click("nav-settings")
        host.until { host.hasTag("settings-logout-button") }
        host.click("settings-logout-button")
        host.until { host.hasTag("logout-confirm") }
        host.click("logout-confirm")
        val url = host.browserUrl()
        // The settings logout passes the ID token as a hint, and the refresh token is already
        // revoked by the time the URL is read.
        assertTrue(url, url.startsWith("${oidc.personalIssuer}/protocol/openid-connect/logout?") && "id_token_hint=" in url)
        assertTrue(refreshToken in oidc.revoked)
        // The IdP returns to the app's logout link, which is no login: the gate stays.
        assertEquals(AccountLogin.POST_LOGOUT_REDIRECT_URI, host.openInBrowser(url))
        assertTrue(host.until { host.hasTag("login-gate") && host.loginState() == LoginState.LoggedOut })
    }

    @Test
    fun switchingAccountForcesTheLoginPrompt() {
        oidc.users["second"] = listOf("admin")
        val host = RobolectricHost()
        host.signIn()
        host.click("nav-settings")
        host.until { host.hasTag("account-switch") }
        host.click("account-switch")
        val url = host.browserUrl()
        // Switching account must send prompt=login so the provider doesn't silently reuse its
        // existing session.
        assertTrue(url, "prompt=login" in url)
        // The browser still holds the first user's session, yet the page asks who signs in.
        assertNull(host.openInBrowser(url))
        host.openInBrowser(url, "second")
        assertTrue(host.signedIn())
        // The new grant belongs to the second user, not the first.
        assertEquals("second", oidc.grants.last().user)
    }

    @Test
    fun failedSignInsShowWhy() {
        val host = RobolectricHost()
        host.until { host.hasTag(ACCOUNT_LOGIN_TAG) }
        // With the provider unreachable, the login fails at once with its own message; reachable
        // is reset in finally.
        oidc.reachable = false
        try {
            host.click(ACCOUNT_LOGIN_TAG)
            assertTrue(host.shows(R.string.remote_login_error_serverUnreachable))
        } finally {
            oidc.reachable = true
        }

        // A user the service doesn't know: the page answers access_denied.
        host.click(ACCOUNT_LOGIN_TAG)
        host.openInBrowser(host.browserUrl(), "stranger")
        assertTrue(host.shows(R.string.remote_login_error_cancelled))

        // A redirect carrying another state than the app sent is refused.
        host.click(ACCOUNT_LOGIN_TAG)
        // Lets the provider answer as the approved user and swaps the state parameter in its
        // redirect link. The link then reaches the activity as a VIEW intent, as a browser
        // redirect would.
        val link = oidc.browse(host.browserUrl(), APPROVED_USER)!!.replace(Regex("state=[^&]+"), "state=forged")
        host.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        assertTrue(host.shows(R.string.remote_login_error_badRedirect))
    }
}

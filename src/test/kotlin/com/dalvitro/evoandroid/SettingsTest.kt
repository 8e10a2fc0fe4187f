/*
 * Covers the settings screen: the about section with version, licences and the privacy page for
 * each issuer. It also covers the diagnostics list and its clearing, the two hide flags kept
 * across reopening, and cancelling logout. openSettings waits for the bottom-bar button, opens
 * settings and waits for the about section. The hide flags are read back both from the toggles and
 * from the activity-scoped AppViewModel.
 */
package com.dalvitro.evoandroid

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.state.ToggleableState
import androidx.lifecycle.ViewModelProvider
import com.dalvitro.evoandroid.feature.pairing.DiagnosticLog
import com.dalvitro.evoandroid.security.SharedPreferencesStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.AndroidKeyStoreStandIn
import stubs.RobolectricHost
import stubs.StandIns
import stubs.loginState
import stubs.signIn

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @Before
    fun setUp() {
        StandIns.start()
        AndroidKeyStoreStandIn.install()
    }

    /**
     * The results of until are not asserted here; a missing screen shows up in the caller's next
     * assertion.
     */
    private fun RobolectricHost.openSettings() {
        until { hasTag("nav-settings") }
        click("nav-settings")
        until { hasTag("settings-about") }
    }

    /**
     * The !! throws if no node has the tag, and the result is true only for a toggle in the On
     * state.
     */
    private fun RobolectricHost.on(tag: String) = tagged(tag)!!.config[SemanticsProperties.ToggleableState] == ToggleableState.On

    @Test
    fun aboutShowsTheVersionTheLicencesAndTheChosenIssuersPrivacyPage() {
        val host = RobolectricHost()
        host.openSettings()
        assertTrue(host.hasText(BuildConfig.VERSION_NAME))
        host.click("settings-licenses")
        // Each licence entry is listed by its name.
        OpenSourceLicenses.entries.forEach { assertTrue(it.name, host.hasText(it.name)) }

        val started = shadowOf(host.activity.application)
        // Choosing an issuer changes the privacy page opened: each issuer's tap is followed by a
        // VIEW intent for that issuer's URL.
        for ((issuerTag, page) in listOf("account-issuer-org" to BuildConfig.PRIVACY_URL_ORG, "account-issuer-personal" to BuildConfig.PRIVACY_URL_PERSONAL)) {
            host.click(issuerTag)
            host.click("settings-privacy")
            val intent = started.nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(page, intent.dataString)
        }
    }

    @Test
    fun diagnosticsListAndClearAndTheHideFlagsAreSaved() {
        val host = RobolectricHost()
        // Written into the same preferences the app reads, before settings opens; the 1500 passed
        // last appears as 1.5 with its unit.
        DiagnosticLog(SharedPreferencesStore(host.activity)).record("connect", "127.0.0.1:9", "거부됨", 1500)
        host.openSettings()
        assertTrue(host.hasText("connect · 127.0.0.1:9 · 거부됨 · 1.5초"))
        host.click("settings-diag-clear")
        // Clearing empties the list and shows the empty-list text instead.
        assertFalse(host.hasTag("settings-diag-entry"))
        assertTrue(host.hasText(host.activity.getString(R.string.remote_settings_diag_empty)))

        host.click("settings-hide-thinking")
        host.click("settings-hide-tools")
        host.click("settings-back")
        // Settings is left and reopened, so the toggles must come from saved state, not from the
        // screen just changed.
        host.openSettings()
        assertTrue(host.on("settings-hide-thinking") && host.on("settings-hide-tools"))
        val viewModel = ViewModelProvider(host.activity)[AppViewModel::class.java]
        assertTrue(viewModel.hideThinking() && viewModel.hideTools())
    }

    @Test
    fun cancellingTheLogoutConfirmationKeepsTheSession() {
        val host = RobolectricHost()
        host.signIn()
        host.openSettings()
        host.click("settings-logout-button")
        // The logout button only asks first; cancelling closes the dialog and the user stays
        // LoggedIn, with the logout button still shown.
        assertTrue(host.until { host.hasTag("logout-cancel") })
        host.click("logout-cancel")
        assertFalse(host.hasTag("logout-confirm"))
        assertEquals(LoginState.LoggedIn, host.loginState())
        assertTrue(host.hasTag("settings-logout-button"))
    }
}

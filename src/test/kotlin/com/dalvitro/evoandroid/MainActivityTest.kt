package com.dalvitro.evoandroid

import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.AndroidKeyStoreStandIn
import stubs.RobolectricHost
import stubs.StandIns

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun setUp() {
        StandIns.start()
        AndroidKeyStoreStandIn.install()
    }

    @Test
    fun startsOnTheSignInGate() {
        val host = RobolectricHost()
        // until keeps polling the screen and returns whether the gate's tag showed up, so a slow
        // first frame doesn't fail the test.
        assertTrue(host.until { host.hasTag("login-gate") })
        assertTrue(host.hasText("조직") && host.hasText("개인") && host.hasTag("nav-settings"))
    }

    @Test
    fun settingsOpensFromTheGatesBottomBar() {
        val host = RobolectricHost()
        host.until { host.hasTag("nav-settings") }
        host.click("nav-settings")
        for (section in listOf("account", "app", "update", "about")) {
            // The section name is the assertion message, so a failure names the section that never
            // appeared.
            assertTrue(section, host.until { host.hasTag("settings-$section") })
        }
        host.click("settings-back")
        assertTrue(host.until { host.hasTag("login-gate") })
    }
}

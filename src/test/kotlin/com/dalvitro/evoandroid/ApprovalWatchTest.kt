/*
 * Runs the app under Robolectric against the host from StandIns to check the approval watch: the
 * settings switch saves the choice and starts or stops ApprovalWatchService, the service's
 * notification shows how many approvals wait, and the service stops itself when the device is
 * revoked, every session ends or the host's key changes. Each test pairs a device through
 * paired(), then starts the service with watching(), which blocks until the runner has reported a
 * count, so later host changes are seen by a connected watch.
 */
package com.dalvitro.evoandroid

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.lifecycle.ViewModelProvider
import com.dalvitro.evoandroid.service.watch.ApprovalWatchService
import com.dalvitro.evoandroid.service.watch.R as WatchR
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.AndroidKeyStoreStandIn
import stubs.HostStandIn
import stubs.RobolectricHost
import stubs.StandIns
import stubs.signIn

@RunWith(RobolectricTestRunner::class)
class ApprovalWatchTest {
    /**
     * A getter, so each use reads StandIns.host as it stands after setUp, not a value captured
     * when the test object was built.
     */
    private val host get() = StandIns.host

    @Before
    fun setUp() {
        StandIns.start()
        AndroidKeyStoreStandIn.install()
    }

    // Closed after each test, so no pipeline of this test keeps dialling a host that a later test restarts.
    private val devices = mutableListOf<RobolectricHost>()

    /**
     * Each activity goes through pause, stop and destroy in lifecycle order.
     */
    @After
    fun tearDown() = devices.forEach { it.controller.pause().stop().destroy() }

    /** Signed in and paired with [host], then with [more] (the last one current). */
    private fun paired(vararg more: HostStandIn) = RobolectricHost().also { devices += it }.apply {
        signIn()
        // Pairing starts from a VIEW intent carrying the host's pinned link, delivered to the
        // already running activity.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(host.link(pinned = true))))
        // check fails with the screen's texts as the message when the pair button never shows.
        check(until { hasTag("pairing-pair") }) { texts() }
        click("pairing-pair")
        check(until { vm().stored() != null }) { texts() }
        // Each further host is reset, entered and confirmed in turn, so the last one in the list
        // ends up current; confirm suspends, hence runBlocking.
        for (h in more) {
            vm().reset()
            vm().submitInput(h.link())
            runBlocking { vm().confirm() }
        }
    }

    /**
     * The activity's own AppViewModel, so calls from the test and the UI share one state.
     */
    private fun RobolectricHost.vm() = ViewModelProvider(activity)[AppViewModel::class.java]

    /**
     * Each call takes the next queued start intent off the shadow application, so a call also
     * discards it.
     */
    private fun RobolectricHost.nextService(): Intent? = shadowOf(activity.application).nextStartedService

    /** Starts the watch service and waits until the host's session list has reached its runner: connected, nothing waiting. */
    private fun RobolectricHost.watching(): ApprovalWatchService =
        Robolectric.buildService(ApprovalWatchService::class.java).create().startCommand(0, 1).get().also { service ->
            val none = service.getString(WatchR.string.remote_watch_body_none)
            // The "none" body is only shown for a count of 0, never while starting, so seeing it
            // means the runner is connected and has a count.
            val notifications = shadowOf(service.getSystemService(NotificationManager::class.java))
            assertTrue(until { notifications.allNotifications.any { it.extras.getString(Notification.EXTRA_TEXT) == none } })
        }

    @Test
    fun settingsSwitchIsSavedAsksForNotificationsAndStartsTheWatch() {
        val device = paired()
        device.click("nav-settings")
        check(device.until { device.hasTag("settings-watch-switch") }) { device.texts() }
        device.click("settings-watch-switch")
        assertTrue(device.vm().watchEnabled())
        // Turning the switch on queues a start of the watch service and a runtime permission
        // request for notifications.
        assertEquals(ApprovalWatchService::class.java.name, device.nextService()?.component?.className)
        val app = shadowOf(device.activity.application)
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", app.nextStartedActivity?.action)
        device.click("settings-watch-open-notifications")
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, app.nextStartedActivity?.action)

        device.click("settings-watch-switch")
        assertFalse(device.vm().watchEnabled())
        assertEquals(ApprovalWatchService::class.java.name, app.nextStoppedService?.component?.className)
    }

    @Test
    fun serviceCountsWaitingApprovalsAndStopsWhenTheDeviceIsRevoked() {
        val device = paired()
        assertTrue(device.vm().setWatchEnabled(true))
        val service = device.watching()
        val notifications = shadowOf(service.getSystemService(NotificationManager::class.java))
        // Title for one waiting approval, as the service shows for any count above 0.
        val waiting = service.getString(WatchR.string.remote_watch_title_count, 1)
        fun titles() = notifications.allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) }
        host.sessions.ask(host.sessions.ids().first(), "run x")
        assertTrue(titles().toString(), device.until { waiting in titles() })

        // Revoking the device makes the runner stop, and the service calls stopSelf for that
        // start.
        host.revoke(device.vm().stored()!!.deviceId)
        assertTrue(device.until { shadowOf(service).isStoppedBySelf })
    }

    @Test
    fun serviceStopsWhenEverySessionHasEndedAndWhenTheHostKeyChanges() {
        val other = HostStandIn("evo-watch")
        val device = paired(other)
        assertTrue(device.vm().setWatchEnabled(true))
        val first = device.watching()
        // Ending every session on the current host empties its session list, which stops the first
        // watch.
        other.sessions.ids().forEach(other.sessions::end)
        assertTrue(device.until { shadowOf(first).isStoppedBySelf })

        other.sessions.add("again")
        val second = device.watching()
        // The host goes away and a new one with a different key takes its port, so the pinned
        // fingerprint no longer matches.
        other.stop()
        // Another key at the host's address.
        val impostor = HostStandIn("impostor", other.port)
        assertTrue(device.until(30) { shadowOf(second).isStoppedBySelf })
        impostor.stop()
    }

    @Test
    fun forgettingAHostRepointsTheWatchAndTheLastOneStopsIt() {
        val second = HostStandIn("evo-lab")
        val device = paired(second)
        val vm = device.vm()
        assertTrue(vm.setWatchEnabled(true))
        // Drops the start queued by enabling the watch, so the next read sees only the start
        // caused by forgetting.
        device.nextService()
        vm.forgetDevice(second.fp)
        assertEquals(ApprovalWatchService::class.java.name, device.nextService()?.component?.className)
        assertTrue(vm.watchEnabled())
        // Forgetting the remaining host turns the watch off and stops the service.
        vm.forgetDevice()
        assertFalse(vm.watchEnabled())
        assertEquals(ApprovalWatchService::class.java.name, shadowOf(device.activity.application).nextStoppedService?.component?.className)
    }
}

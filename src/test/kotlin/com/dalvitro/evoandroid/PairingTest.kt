package com.dalvitro.evoandroid

import android.content.Intent
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.impl.CameraDeviceImpl
import android.net.Uri
import android.os.Handler
import android.view.Surface
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.lifecycle.ViewModelProvider
import com.dalvitro.evoandroid.feature.pairing.PairingFailure
import com.dalvitro.evoandroid.feature.pairing.PairingState
import com.dalvitro.evoandroid.protocol.PairRequest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraDeviceImpl
import com.dalvitro.evoandroid.feature.pairing.QrCameraFrames
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import stubs.HostStandIn
import com.dalvitro.evoandroid.security.KeystoreDeviceKey
import stubs.AndroidKeyStoreStandIn
import stubs.RobolectricHost
import stubs.StandIns
import stubs.signIn

@RunWith(RobolectricTestRunner::class)
class PairingTest {
    /**
     * A getter rather than a stored value, so each use reads the StandIns host of the current test
     * after setUp has restarted it.
     */
    private val host get() = StandIns.host

    @Before
    fun setUp() {
        StandIns.start()
        AndroidKeyStoreStandIn.install()
    }

    // Closed after each test, so no pipeline of this test keeps dialling a host that a later test restarts.
    private val devices = mutableListOf<RobolectricHost>()

    @After
    fun tearDown() = devices.forEach { it.controller.pause().stop().destroy() }

    /**
     * Registers the activity for teardown before signing in, so it is closed even if signing in or
     * the check fails; the check's message is the screen's texts.
     */
    private fun signedIn() = RobolectricHost().also { devices += it }.apply {
        signIn()
        check(until { hasTag("pairing-input") }) { texts() }
    }

    /**
     * Scoped to the activity, so this is the same AppViewModel instance the screen reads its
     * pairing state from.
     */
    private fun RobolectricHost.vm() = ViewModelProvider(activity)[AppViewModel::class.java]

    /** Pastes [link] and submits it: the pairing screen shows the host, Ready to pair. */
    private fun RobolectricHost.submitLink(link: String) {
        type("pairing-input", link)
        click("pairing-submit")
        assertTrue(until { hasTag("pairing-pair") })
    }

    private fun RobolectricHost.pairsAndShowsSessions() {
        click("pairing-pair")
        // Passes only once every session id the host holds has its tile; the message carries the
        // pairing state and screen texts for a failed wait.
        assertTrue("${vm().pairing.value} ${texts()}", until { host.sessions.ids().all { hasTag("session-tile-$it") } })
        // The cast throws if pairing ended in any state other than Paired.
        val pairing = (vm().pairing.value as PairingState.Paired).pairing
        assertEquals(pairing, vm().stored())
        // The pinned fingerprint must be the host's own, and the host must list the new device id.
        assertEquals(host.fp, pairing.fp)
        assertTrue(pairing.deviceId in host.devices())
    }

    @Test
    fun deepLinkWithFingerprintShowsTheHostAndPairsPinned() {
        val device = signedIn()
        device.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(host.link(pinned = true))))
        assertTrue(device.until { device.hasText("${host.name} (127.0.0.1:${host.port})") && device.hasTag("pairing-pair") })
        device.pairsAndShowsSessions()
    }

    @Test
    fun pastedLinkWithoutFingerprintPairsOnFirstUse() {
        val device = signedIn()
        device.submitLink(host.link(pinned = false))
        device.pairsAndShowsSessions()
    }

    @Test
    fun unprovenHostWrongPinAndUsedCodeFail() {
        val vm = signedIn().vm()
        // Resets before each attempt so a previous result doesn't carry over; confirm is
        // suspending and runs to its end under runBlocking, and the cast throws if the attempt
        // paired.
        fun failure(link: String): PairingFailure {
            vm.reset()
            vm.submitInput(link)
            runBlocking { vm.confirm() }
            return (vm.pairing.value as PairingState.Failed).reason
        }
        // The count of PairRequests before the attempt, so the check after it proves nothing new
        // was sent.
        val pairs = host.received.count { it.message is PairRequest }
        // The host's proof is over its own code, not this one: nothing is sent to it.
        assertEquals(PairingFailure.SERVER_NOT_VERIFIED, failure("EVO3:127.0.0.1/${host.port}/${"A".repeat(26)}"))
        assertEquals(pairs, host.received.count { it.message is PairRequest })
        // The host's fingerprint in the link is swapped for another 64-character value, so the pin
        // no longer matches the host's key.
        assertEquals(PairingFailure.FINGERPRINT_MISMATCH, failure(host.link().replace(host.fp, "0".repeat(64))))
        // Neither failed attempt left a pairing stored.
        assertNull(vm.stored())

        // One link is used twice: the first confirm pairs, the second reuses the same code and
        // must fail with CODE_USED.
        val link = host.link(version = 4)
        vm.submitInput(link)
        runBlocking { vm.confirm() }
        assertTrue(vm.pairing.value is PairingState.Paired)
        assertEquals(PairingFailure.CODE_USED, failure(link))
    }

    /** Robolectric's camera device, noting each capture session's device and the surfaces it is made over. */
    @Implements(value = CameraDeviceImpl::class, isInAndroidSdk = false)
    class SessionRecordingCamera : ShadowCameraDeviceImpl() {
        /**
         * Robolectric injects the camera device this shadow stands for, so each recorded session
         * names the device that made it.
         */
        @RealObject lateinit var device: CameraDeviceImpl

        @Implementation
        override fun createCaptureSession(outputs: List<Surface>, callback: CameraCaptureSession.StateCallback, handler: Handler) {
            // Recorded before delegating, so the entry exists even if the session setup that
            // follows fails.
            sessions += device to outputs
            super.createCaptureSession(outputs, callback, handler)
        }

        companion object {
            /**
             * Held in the companion object, so it outlives a single test and is shared by every
             * shadow instance; the copy-on-write list lets the test thread read it while camera
             * callbacks append to it.
             */
            val sessions = CopyOnWriteArrayList<Pair<CameraDevice, List<Surface>>>()
        }
    }

    @Test
    @Config(shadows = [SessionRecordingCamera::class])
    fun scannedQrReadiesTheEditedNameIsSentAndSessionsFollow() {
        val device = signedIn()
        // With the camera permission granted, pressing scan goes on to look for a camera instead
        // of asking for the permission.
        shadowOf(device.activity.application).grantPermissions(android.Manifest.permission.CAMERA)
        // Without a back camera the scan ends at once, back to the paste field and the scan button.
        device.click("pairing-scan")
        assertTrue(device.until { device.hasTag("pairing-scan") && !device.hasTag("pairing-scan-cancel") })
        // A camera whose characteristics say it faces back, registered under id "0" once the first
        // scan has shown that none is there.
        val back = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        val cameras = shadowOf(device.activity.getSystemService(CameraManager::class.java))
        cameras.addCamera("0", back)
        // Cleared so sessions recorded earlier can't satisfy the waits below.
        val sessions = SessionRecordingCamera.sessions.apply { clear() }
        // Presses scan and takes the oldest recorded session; the list is emptied as it is read,
        // so each scan gets its own camera.
        fun RobolectricHost.scan(): CameraDevice {
            click("pairing-scan")
            assertTrue(until { sessions.isNotEmpty() })
            // The back camera is open, its session over the image reader's surface and the preview's.
            val (camera, outputs) = sessions.removeAt(0)
            assertEquals(listOf("FakeSurface", "Surface"), outputs.map { it.javaClass.simpleName })
            return camera
        }
        // A closed CameraDevice throws on createCaptureRequest, so a failed call shows the scan
        // released the camera.
        fun closed(camera: CameraDevice) = runCatching { camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW) }.isFailure
        val cancelled = device.scan()
        device.click("pairing-scan-cancel")
        assertTrue(closed(cancelled))
        // A camera taken away while scanning ends the scan too.
        val lost = device.scan()
        // Disconnects the registered camera while its scan is open.
        cameras.triggerDisconnect()
        assertTrue(device.until { device.hasTag("pairing-scan") && closed(lost) })
        val camera = device.scan()
        // Robolectric's ImageReader hands its listener images without planes, so the frame goes to
        // QrCameraFrames.onCameraFrame, which the app's listener calls with each image's luminance plane:
        // dark modules 0, light 255, rows padded past the width.
        val size = 240
        val stride = size + 16
        val matrix = QRCodeWriter().encode(host.link(pinned = true), BarcodeFormat.QR_CODE, size, size)
        // Row-major with padding: index i is column i % 256 and row i / 256, so i = 250 is a
        // padding byte and i = 256 is row 1, column 0. Padding and light modules are -1, which is
        // 255 as an unsigned byte.
        val plane = ByteArray(stride * size) { i -> if (i % stride < size && matrix[i % stride, i / stride]) 0 else -1 }
        QrCameraFrames.onCameraFrame(plane, size, size, stride)
        // A decoded link moves on to the device-name field, and the camera must be closed by then.
        assertTrue(device.until { device.hasTag("pairing-device-name") })
        assertTrue(closed(camera))
        device.type("pairing-device-name", "작업실 폰")
        device.pairsAndShowsSessions()
        // The host keeps the name the device sent under its device id, so the edited name must
        // arrive unchanged.
        assertEquals("작업실 폰", host.devices()[device.vm().stored()!!.deviceId])
    }

    @Test
    fun hostNotListeningFailsWithAttemptsAndADiagnosticSettingsLists() {
        val device = signedIn()
        // A second host is started only to mint a pinned link with its own port and fingerprint,
        // then stopped so nothing listens on that port.
        val off = HostStandIn("off")
        val link = off.link(pinned = true)
        off.stop()
        device.type("pairing-input", link)
        device.click("pairing-submit")
        device.click("pairing-pair")
        assertTrue(device.until { device.hasTag("pairing-failure") })
        assertEquals(PairingFailure.CONNECT_REFUSED, (device.vm().pairing.value as PairingState.Failed).reason)
        // The failure text names the address followed by the separator; the message lists all
        // texts if it is missing.
        assertTrue(device.texts().toString(), device.hasText("127.0.0.1:${off.port} ·"))
        // The failed connect attempts are logged, and settings shows at least one entry for them.
        assertTrue(device.vm().diagnostics().isNotEmpty())
        device.click("nav-settings")
        assertTrue(device.until { device.hasTag("settings-diag-entry") })
    }

    @Test
    fun deviceInfoShowsTheHostAndForgettingItOpensAnEmptyPairingScreen() {
        val device = signedIn()
        device.submitLink(host.link())
        device.pairsAndShowsSessions()
        device.click("device-info")
        assertTrue(device.until { device.hasTag("forget-device") })
        // Joins the text pieces of the host-name node; the result is null if no node carries that
        // tag.
        assertEquals(host.name, device.tagged("device-info-host-name")?.let { n -> n.config[SemanticsProperties.Text].joinToString { it.text } })
        device.click("forget-device")
        device.click("forget-confirm")
        assertTrue(device.texts().toString(), device.until { device.hasTag("pairing-input") })
        assertNull(device.vm().stored())
        // After forgetting, the pairing screen offers no way back to the forgotten host's result.
        assertFalse(device.hasTag("pairing-continue"))
    }

    @Test
    fun backOnThePairingScreenAsksBeforeLeaving() {
        val device = signedIn()
        // Pressing back is routed through the dispatcher; the screen asks first and the activity
        // keeps running.
        device.activity.onBackPressedDispatcher.onBackPressed()
        device.settle()
        assertTrue(device.hasTag("pairing-exit-confirm"))
        assertFalse(device.activity.isFinishing)
    }

    @Test
    fun secondHostIsAddedContinuedToAndSwitchedAndForgettingKeepsTheKeyUntilTheLastHost() {
        val device = signedIn()
        val vm = device.vm()
        val second = HostStandIn("evo-lab")
        for (link in listOf(host.link(), second.link())) {
            // The pairing screen is on view only before the first host is stored; after that,
            // add-device opens it again.
            if (vm.stored() != null) device.click("add-device")
            device.submitLink(link)
            device.click("pairing-pair")
            // The first pairing goes straight to device info, while an added host stops on its
            // result with a continue button.
            assertTrue(device.until { device.hasTag("device-info") || device.hasTag("pairing-continue") })
        }
        // The added host's result leads on to its sessions, with a chip for each host.
        device.click("pairing-continue")
        // Host chips are tagged with the first 8 characters of the host's fingerprint.
        assertTrue(device.until { device.hasTag("host-chip-${host.fp.take(8)}") })
        assertEquals(setOf(host.fp, second.fp), vm.storedHosts().map { it.fp }.toSet())
        // The host paired last is the current one until its chip is tapped.
        assertEquals(second.name, vm.deviceInfo()!!.hostName)
        device.click("host-chip-${host.fp.take(8)}")
        assertTrue(device.until { vm.stored()?.fp == host.fp })
        assertEquals(host.name, vm.deviceInfo()!!.hostName)

        // Loads the AndroidKeyStore the setUp installed, to see whether the device key's alias is
        // still there.
        val keys = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        vm.forgetDevice(host.fp)
        assertEquals(listOf(second.fp), vm.storedHosts().map { it.fp })
        // While another host is still stored, forgetting one host leaves the device key in place.
        assertTrue(keys.containsAlias(KeystoreDeviceKey.DEFAULT_ALIAS))
        // With no fingerprint given, forgetDevice forgets the current host; as it is the last one,
        // the result is unpaired and the key alias is removed.
        assertTrue(vm.forgetDevice().unpaired)
        assertNull(vm.stored())
        assertFalse(keys.containsAlias(KeystoreDeviceKey.DEFAULT_ALIAS))
    }
}

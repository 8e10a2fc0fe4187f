/*
 * Checks the app's update path against the update server from StandIns: the version check on open
 * and in settings, the signed hash-list and APK download, the handover to the system installer,
 * scheduled and worker downloads, notifications and auto-install. Some tests drive the settings
 * screen through RobolectricHost; others call downloadAndInstall, UpdateDownloadWorker and
 * AutoDownloadRunner directly. The server logs each file name it is asked for in server.fetched,
 * and most assertions count those names. The server is reset before and after each test. Downloads
 * that use the app's built-in key refuse the server's signature, while the downloader from
 * standInKey accepts it.
 */
package com.dalvitro.evoandroid

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.core.app.NotificationCompat
import androidx.lifecycle.ViewModelProvider
import androidx.startup.InitializationProvider
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.dalvitro.evoandroid.feature.deviceinfo.UpdateDownloader
import com.dalvitro.evoandroid.feature.deviceinfo.UpdateFailure
import com.dalvitro.evoandroid.feature.deviceinfo.text
import com.dalvitro.evoandroid.security.SharedPreferencesStore
import java.io.File
import java.util.UUID
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.AndroidKeyStoreStandIn
import stubs.RobolectricHost
import stubs.StandIns

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    /**
     * A getter, so it yields the application Robolectric set up for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val server get() = StandIns.updateServer
    /**
     * Served as the latest version where a test needs an update to exist; the first test shows the
     * app treats it as newer than its own build.
     */
    private val newer = "0.0.2-dev.1300"

    @Before
    fun setUp() {
        StandIns.start()
        AndroidKeyStoreStandIn.install()
        // Cleared again in tearDown, so settings such as held, reachable or a changed version
        // can't carry into the next test.
        server.reset()
    }

    @After
    fun tearDown() = server.reset()

    /**
     * Opens the app, waits for the navigation, goes to settings and waits until the check button
     * is shown.
     */
    private fun settings(): RobolectricHost =
        RobolectricHost().apply { until { hasTag("nav-settings") }; click("nav-settings"); until { hasTag("settings-update-check") } }

    /** Waits until the app has asked for VERSION [times] in all, then lets the main thread finish. */
    private fun RobolectricHost.checked(times: Int) {
        // VERSION fetches are counted across every host since the last reset. Callers pass two per
        // host opened so far: 2, 4 and 6 for a first, second and third open.
        assertTrue(until { server.fetched.count { it == "VERSION" } >= times })
        settle(40)
    }

    /** A downloader that trusts the stand-in's key instead of the release key. */
    private fun standInKey() = UpdateDownloader(server.latestDir, publicKeySpkiB64 = server.publicKeySpkiB64)

    /**
     * Built directly with the downloader from standInKey; the device-key lambda throws if it is
     * ever called.
     */
    private fun viewModel() = AppViewModel(app, SharedPreferencesStore(app), { error("no device key") }, updateDownloader = standInKey())

    @Test
    fun checksAtOpenAndInSettingsUpToDateNewerOrUnknown() {
        val host = settings()
        host.checked(1)
        // The first check runs by itself when the app opens; the button then checks again against
        // the server's new version.
        assertTrue(host.until { host.hasText(app.getString(R.string.common_update_upToDate)) })
        server.version = newer
        host.click("settings-update-check")
        assertTrue(host.until { host.hasText(app.getString(R.string.common_update_available, newer)) })
        server.reachable = false
        host.click("settings-update-check")
        // With the server unreachable, the check shows the Unreachable failure text in place of
        // the earlier result.
        assertTrue(host.until { host.hasText(UpdateFailure.Unreachable.text(app.resources)) })
    }

    @Test
    fun installRefusesTheStandInsSignatureUnderTheReleaseKey() {
        server.version = newer
        val host = settings()
        assertTrue(host.until { host.hasTag("settings-update-install") })
        // The latch holds back the server's answers until it is counted down, so the downloading
        // state stays on screen long enough to assert on.
        server.held = CountDownLatch(1)
        host.click("settings-update-install")
        // While the files are held back, the card shows the download and the button can't start another.
        val stage = app.getString(R.string.remote_main_update_hashList)
        assertTrue(host.until { host.hasText(app.getString(R.string.remote_settings_update_downloading, stage)) })
        // While a download runs, the install button carries the Disabled semantics property.
        assertTrue(SemanticsProperties.Disabled in host.tagged("settings-update-install")!!.config)
        server.held?.countDown()
        val refused = app.getString(R.string.remote_settings_update_downloadFailed, UpdateFailure.SignatureMismatch.text(app.resources))
        assertTrue(host.until { host.hasText(refused) })
        // The signature is refused before the APK is ever asked for.
        assertFalse("evo-android.apk" in server.fetched)
    }

    @Test
    fun verifiedApkGoesToTheSystemInstallerThroughTheFileProvider() = runBlocking {
        server.version = newer
        // Allows installs from unknown sources, so downloadAndInstall may launch the installer.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val vm = viewModel()
        assertEquals(InstallState.Launched, downloadAndInstall(vm, app, newer))
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The APK is exposed through the FileProvider under the app's updates authority, with the
        // version in the file name. The installer gets read permission on that URI.
        assertEquals("content://com.dalvitro.evoandroid.updates/updates/evo-android-$newer.apk", intent.dataString)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The cached file holds exactly the bytes the server served.
        assertArrayEquals(server.apk(), File(ApkInstaller.downloadDir(app), "evo-android-$newer.apk").readBytes())
        // A verified copy in the cache is handed over again without a second download.
        assertEquals(InstallState.Launched, downloadAndInstall(vm, app, newer))
        // Two installs, but only one APK fetch.
        assertEquals(1, server.fetched.count { it == "evo-android.apk" })
    }

    @Test
    fun badHashMissingSignatureOrBlockedInstallerIsRefused() = runBlocking {
        server.version = newer
        val vm = viewModel()
        // Without "install unknown apps" the installer's settings page opens instead.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        assertEquals(InstallState.Failed(app.getString(R.string.remote_main_update_installBlocked)), downloadAndInstall(vm, app, newer))
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Once installs are allowed, a corrupted hash list makes the check fail, and no activity
        // is started.
        server.corruptHash()
        assertEquals(InstallState.Failed(UpdateFailure.ApkHashMismatch.text(app.resources)), downloadAndInstall(vm, app, newer))
        assertNull(shadowOf(app).nextStartedActivity)
        // A hash list served without its signature is not trusted.
        server.version = newer
        server.dropSignature()
        assertEquals(InstallState.Failed(UpdateFailure.SignatureMissing.text(app.resources)), downloadAndInstall(vm, app, newer))
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun autoDownloadIsScheduledWhileOnAndCancelledWhenOff() {
        // Robolectric runs no content provider by itself: start the manifest's startup provider as the system would.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
        try {
            val host = settings()
            val wm = WorkManager.getInstance(app)
            // Reads the unique work's states synchronously; get() blocks on the future WorkManager
            // returns.
            fun states() = wm.getWorkInfosForUniqueWork(UpdateScheduler.WORK_NAME).get().map { it.state }
            // Opening the app already schedules the download, so auto-download is on at first
            // start; the switch then cancels it.
            assertEquals(listOf(WorkInfo.State.ENQUEUED), states())
            host.click("settings-update-autoDownload")
            assertTrue(host.until { states() == listOf(WorkInfo.State.CANCELLED) })
        } finally {
            // WorkManager keeps itself in statics: leave the next test a process without it.
            WorkManagerImpl.getInstance(app).closeDatabase()
            // Clears the private default instance by reflection and drops the delegate, so a later
            // test doesn't get this instance back.
            WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
            WorkManagerImpl.setDelegate(null)
        }
    }

    @Test
    fun workerDownloadsANewerVersionAndRetriesUpToItsLimit() {
        server.version = newer
        // Runs every task inline on the calling thread.
        val tasks = WorkManagerTaskExecutor { it.run() }
        val factory = object : WorkerFactory() {
            // Returns null for any class; the worker below is built directly, not through the
            // factory.
            override fun createWorker(appContext: Context, workerClassName: String, workerParameters: WorkerParameters) = null
        }
        fun run(attempts: Int): ListenableWorker.Result = runBlocking {
            // Used as both the progress and the foreground updater; each call returns a new future
            // that is never set.
            val done = { _: Any, _: Any, _: Any -> SettableFuture.create<Void>() }
            // attempts becomes the run attempt count the worker sees.
            val params = WorkerParameters(
                UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), attempts, 0,
                { it.run() }, Dispatchers.IO, tasks, factory, done, done,
            )
            UpdateDownloadWorker(app, params).doWork()
        }
        // Under the release key every download fails: two retries, then the third attempt gives up.
        assertEquals(listOf(ListenableWorker.Result.retry(), ListenableWorker.Result.retry(), ListenableWorker.Result.success()), (0..2).map(::run))
        // Each attempt fetched the signature once.
        assertEquals(AutoDownloadRunner.MAX_ATTEMPTS, server.fetched.count { it == "SHA256SUMS.sig" })
        // With the key that signed it, the runner brings the newer APK into the cache.
        val dir = ApkInstaller.downloadDir(app)
        // The runner takes three functions: whether to run (always, here), the version check
        // against the build's version code, and a download that accepts the server's key.
        val runner = AutoDownloadRunner({ true }, { AppUpdateEndpoints.versionClient().check(BuildConfig.VERSION_CODE) }, { standInKey().download(it, dir) })
        assertEquals(AutoDownloadRunner.Outcome.DONE, runner.run(1))
        assertArrayEquals(server.apk(), File(dir, "evo-android-$newer.apk").readBytes())
    }

    @Test
    fun notifiesOncePerVersionAtOpen() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val manager = app.getSystemService(NotificationManager::class.java)!!
        val notifications = shadowOf(manager)
        server.version = newer
        // Opening the app with a newer version posts one notification.
        RobolectricHost().apply { until { notifications.size() == 1 } }
        val posted = notifications.getNotification(4101)
        assertTrue(posted.extras.getString(NotificationCompat.EXTRA_TEXT).orEmpty().contains(newer))
        manager.cancelAll()
        // After the notification is cancelled, a second open checks the same version and posts
        // nothing.
        RobolectricHost().checked(4)
        assertEquals(0, notifications.size())
        server.version = "0.0.2-dev.1301"
        // A later version notifies again.
        assertTrue(RobolectricHost().until { notifications.size() == 1 })
    }

    @Test
    fun asksForTheNotificationPermissionOnce() {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        server.version = newer
        // Without the permission, the first open that finds an update asks for it.
        val first = RobolectricHost().apply { until { shadowOf(activity).lastRequestedPermission != null } }
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(first.activity).lastRequestedPermission.requestedPermissions)
        server.version = "0.0.2-dev.1301"
        val second = RobolectricHost().apply { checked(4) }
        // A second open, even one that finds another new version, asks no more.
        assertNull(shadowOf(second.activity).lastRequestedPermission)
    }

    @Test
    fun autoInstallAtOpenTriesAVersionOnce() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        server.version = newer
        val first = RobolectricHost().apply { checked(2) }
        // Auto-install is off at first: the open checked the version but fetched no hash list.
        assertFalse("SHA256SUMS" in server.fetched)
        // Set on the first host's view model; the next open acts on it.
        ViewModelProvider(first.activity)[AppViewModel::class.java].setAutoInstall(true)
        val second = RobolectricHost().apply { checked(4) }
        // The second open tries the download, which fetches the signature exactly once.
        assertTrue(second.until { server.fetched.count { it == "SHA256SUMS.sig" } == 1 })
        // The signature is refused: nothing went to the installer, and the version is not tried again.
        assertNull(shadowOf(app).nextStartedActivity)
        // versionToAutoInstall gives null for a version that was already tried.
        assertNull(ViewModelProvider(second.activity)[AppViewModel::class.java].versionToAutoInstall(newer))
        RobolectricHost().checked(6)
        // The third open adds no signature fetch.
        assertEquals(1, server.fetched.count { it == "SHA256SUMS.sig" })
    }
}

package com.dalvitro.evoandroid

import android.app.Application
import android.os.Build
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dalvitro.evoandroid.feature.deviceinfo.DeviceInfo
import com.dalvitro.evoandroid.feature.deviceinfo.DeviceKeyDeleter
import com.dalvitro.evoandroid.feature.deviceinfo.ForgetDevice
import com.dalvitro.evoandroid.feature.deviceinfo.ForgetResult
import com.dalvitro.evoandroid.feature.deviceinfo.UpdateCheck
import com.dalvitro.evoandroid.feature.deviceinfo.UpdateDownloader
import com.dalvitro.evoandroid.feature.deviceinfo.UpdateFailure
import com.dalvitro.evoandroid.feature.pairing.DiagnosticEntry
import com.dalvitro.evoandroid.feature.pairing.DiagnosticLog
import com.dalvitro.evoandroid.feature.pairing.PairingController
import com.dalvitro.evoandroid.feature.pairing.PairingState
import com.dalvitro.evoandroid.feature.session.SessionController
import com.dalvitro.evoandroid.feature.session.SessionState
import com.dalvitro.evoandroid.feature.sessions.SessionsController
import com.dalvitro.evoandroid.feature.sessions.SessionsState
import com.dalvitro.evoandroid.protocol.DeviceAuthenticator
import com.dalvitro.evoandroid.protocol.DeviceKey
import com.dalvitro.evoandroid.protocol.SeqTracker
import com.dalvitro.evoandroid.security.AccessTokenProvider
import com.dalvitro.evoandroid.security.KeyValueStore
import com.dalvitro.evoandroid.security.KeystoreDeviceKey
import com.dalvitro.evoandroid.security.KeystoreSecretCipher
import com.dalvitro.evoandroid.security.Pairing
import com.dalvitro.evoandroid.security.PairingStore
import com.dalvitro.evoandroid.security.SecretCipher
import com.dalvitro.evoandroid.security.SharedPreferencesStore
import com.dalvitro.evoandroid.security.TokenStore
import com.dalvitro.evoandroid.service.watch.ApprovalWatchService
import com.dalvitro.evoandroid.service.watch.WatchSettings
import com.dalvitro.evoandroid.transport.BugReportClient
import com.dalvitro.evoandroid.transport.BugReportDraft
import com.dalvitro.evoandroid.transport.BugReportResult
import com.dalvitro.evoandroid.transport.ConnectFailure
import com.dalvitro.evoandroid.transport.ConnectionConfig
import com.dalvitro.evoandroid.transport.Endpoint
import com.dalvitro.evoandroid.transport.Incoming
import com.dalvitro.evoandroid.transport.RemoteConnection
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds the login, pairing, sessions and settings state for the UI, and runs the blocking work
 * on [Dispatchers.IO].
 */
class AppViewModel(
    application: Application,
    private val store: KeyValueStore,
    private val keyProvider: () -> DeviceKey,
    private val connectionFactory: (
        endpoint: Endpoint,
        auth: DeviceAuthenticator,
        onIncoming: (Incoming) -> Unit,
        onFailure: (ConnectFailure) -> Unit,
    ) -> RemoteConnection = { endpoint, auth, onIncoming, onFailure ->
        RemoteConnection(
            endpoint,
            auth,
            config = ConnectionConfig(),
            tracker = SeqTracker(),
            onFailure = onFailure,
            listener = onIncoming,
        )
    },
    private val keyDeleter: DeviceKeyDeleter = DeviceKeyDeleter { KeystoreDeviceKey.deleteIfExists() },
    /** The account login flow; when null, a default one is built over [tokenStore]. */
    private val accountLogin: AccountLoginFlow? = null,
    /** The update check, given the app's version code. */
    private val versionCheck: (Int) -> UpdateCheck =
        { code -> AppUpdateEndpoints.versionClient().check(code) },
    private val updateDownloader: UpdateDownloader = AppUpdateEndpoints.downloader(),
    secretCipher: SecretCipher? = null,
    /** The bug report client; null hides the bug report feature. */
    private val bugReportClient: BugReportClient? = BugReportEndpoint.client(),
) : AndroidViewModel(application) {
    private val pairingStore = PairingStore(store)
    // Encrypted when a cipher is given; otherwise, or when the encrypted store can't be built,
    // the plaintext store.
    private val tokenStore =
        secretCipher?.let { TokenStore.encrypted(store, it) } ?: TokenStore(store)
    // The default flow uses the same store for tokens and for the issuer choice.
    private val account =
        accountLogin ?: AccountLoginFlow(
            tokens = tokenStore,
            issuerStore = store,
            pendingStore = store,
        )
    // When a refresh is needed, it goes through the account flow, which writes new tokens back to
    // tokenStore.
    private val tokenProvider = AccessTokenProvider(tokenStore) { account.refreshTokens() }

    /** The live login state. */
    val login: StateFlow<LoginState> = account.state
    private val diagnosticLog = DiagnosticLog(store)
    private val controller =
        PairingController(
            store = pairingStore,
            keyProvider = keyProvider,
            // The device model, capped at 64 characters.
            defaultDeviceName = (Build.MODEL ?: "").take(64),
            log = diagnosticLog,
            tokenProvider = { tokenProvider.current() },
        )

    val pairing: StateFlow<PairingState> = controller.state
    // A cache of the active stored pairing. It stays null until load() runs, even when a pairing
    // is stored.
    private val saved = AtomicReference<Pairing?>(null)

    // The sessions pipeline against the stored host; null while it isn't running.
    private val sessions = AtomicReference<SessionsController?>(null)
    private val sessionsState = MutableStateFlow<SessionsState?>(null)
    val sessionsFlow: StateFlow<SessionsState?> = sessionsState.asStateFlow()

    // One opened session at a time; the UI observes its state through openSessionFlow.
    private var openSessionController: SessionController? = null
    // The sid of openSessionController, used to tell a reopen from a switch.
    private var openSid: String? = null
    // Forwards the open session's state into openSessionState. It is cancelled whenever that
    // session changes or closes.
    private var sessionStateJob: Job? = null
    // Forwards the sessions controller's state into sessionsState. It is cancelled in
    // stopSessions().
    private var sessionsJob: Job? = null
    private val openSessionState = MutableStateFlow<SessionState?>(null)
    val openSessionFlow: StateFlow<SessionState?> = openSessionState.asStateFlow()
    // Guards openSid, openSessionController and their swap or clear in openSession() and
    // closeSession().
    private val openLock = Any()

    // The foreground-watch settings, persisted in the same store as the pairing record.
    private val watchSettings = WatchSettings(store)

    private val displaySettings = DisplaySettings(store)

    // The last notified update version and whether the notification permission was asked.
    private val updateNoticeStore = UpdateNoticeStore(store)

    // The auto-download opt-in.
    private val autoDownloadSettings = AutoDownloadSettings(store)

    // The auto-install opt-in and the last auto-installed version.
    private val autoInstallSettings = AutoInstallSettings(store)

    // The update-notify opt-in.
    private val updateNotifySettings = UpdateNotifySettings(store)

    init {
        WatchSettings.configure(store)
    }

    /** Real constructor for the Activity path. */
    constructor(application: Application) : this(
        application,
        SharedPreferencesStore(application),
        { KeystoreDeviceKey.getOrCreate() },
        secretCipher = KeystoreSecretCipher(),
    )

    /** Whether a bug report client is available. */
    fun bugReportAvailable(): Boolean = bugReportClient != null

    /**
     * Sends one bug report off the main thread with the current token. A missing client yields
     * Unavailable and any failure yields Failed; this never throws.
     */
    suspend fun sendBugReport(draft: BugReportDraft): BugReportResult =
        withContext(Dispatchers.IO) {
            // A missing client returns before any token is fetched.
            val client = bugReportClient ?: return@withContext BugReportResult.Unavailable
            runCatching {
                client.send(tokenProvider.current(), draft, BuildConfig.VERSION_NAME, BugReportEndpoint.diagnostics())
            }.getOrElse { BugReportResult.Failed }
        }

    /** The current access token, exposed for tests only. */
    internal fun currentTokenForTest(): String? = tokenProvider.current()

    /** Starts the login and returns the authorization URL to open. */
    suspend fun startLogin(): String? = withContext(Dispatchers.IO) { account.startLogin() }

    /** Completes the login from the redirect URI on [Dispatchers.IO]. */
    suspend fun completeLogin(redirectUri: String): LoginState =
        withContext(Dispatchers.IO) { account.complete(redirectUri) }

    /** Logs out of the account. */
    suspend fun logout(): String? = withContext(Dispatchers.IO) { account.logout() }

    /** Starts a login with another account. */
    suspend fun startLoginAsAnother(): String? =
        withContext(Dispatchers.IO) { account.startLoginAsAnother() }

    /** Refreshes the login state on [Dispatchers.IO]. */
    suspend fun refreshLoginState(): Unit = withContext(Dispatchers.IO) { account.refreshState() }

    // Snapshot state, so a screen showing the issuer redraws on a choice that leaves the login
    // state as it was (logged out stays logged out).
    private val selectedIssuer = mutableStateOf(account.issuer)

    /** The selected account issuer. */
    val issuer: String get() = selectedIssuer.value

    /** Record the user's issuer choice; returns the recomputed login state. */
    fun selectIssuer(issuer: String): LoginState =
        account.selectIssuer(issuer).also { selectedIssuer.value = account.issuer }

    /** Load the stored pairing off the main thread. */
    suspend fun load() =
        withContext(Dispatchers.IO) {
            saved.set(pairingStore.load())
        }

    fun stored(): Pairing? = saved.get()

    fun submitInput(raw: String) = controller.submitInput(raw)

    fun setDeviceName(name: String) = controller.setDeviceName(name)

    suspend fun confirm() =
        withContext(Dispatchers.IO) {
            controller.confirm()
            // Reload after confirming so stored() and startSessions() see the newly paired host.
            saved.set(pairingStore.load())
        }

    fun reset() = controller.reset()

    /** Recent pairing diagnostic events. */
    fun diagnostics(): List<DiagnosticEntry> = diagnosticLog.entries()

    /** Clears the diagnostic log. */
    fun clearDiagnostics() = diagnosticLog.clear()

    /** Info on the paired device, or null when nothing is paired. */
    fun deviceInfo(): DeviceInfo? =
        pairingStore.load()?.let { DeviceInfo.from(it, deviceName = deviceName()) }

    /**
     * Checks for an app update on [Dispatchers.IO]. Never throws: a failing check yields an
     * unknown result.
     */
    suspend fun checkForUpdate(): UpdateCheck =
        withContext(Dispatchers.IO) {
            // Any exception from the check becomes an unknown result with an Interrupted failure,
            // so callers never need a try block.
            runCatching { versionCheck(BuildConfig.VERSION_CODE) }.getOrElse { UpdateCheck.unknown(UpdateFailure.Interrupted) }
        }

    /** Downloads the update to [destDir]; off the main thread. */
    suspend fun downloadUpdate(version: String, destDir: File): UpdateDownloader.Result =
        withContext(Dispatchers.IO) { updateDownloader.download(version, destDir) }

    /**
     * Forgets the [fp] paired device (the current one when null) and its credentials. The
     * sessions pipeline is stopped first; the watch service keeps running while another host is
     * still paired and watching is enabled.
     */
    fun forgetDevice(fp: String? = null): ForgetResult {
        // Tear the sync pipeline down before clearing.
        stopSessions()
        // The pipeline is already stopped, so no live connection uses the key or record being
        // removed.
        val result =
            ForgetDevice(
                pairingStore = pairingStore,
                keyDeleter = keyDeleter,
            ).forget(fp)
        // Refresh the cached stored record: the next stored device, or null when none is left.
        val remaining = pairingStore.load()
        // The cache may now point to another stored host, or to null when none is left.
        saved.set(remaining)
        // The pairing screen starts empty again, not on the result that paired the forgotten host.
        controller.reset()
        // No host is left, so the flag is cleared as well. Otherwise a later syncWatchService()
        // would find it enabled with nothing to connect to.
        if (remaining == null) {
            watchSettings.setEnabled(false)
            ApprovalWatchService.stop(getApplication<Application>())
        } else if (configureWatch()) {
            if (watchSettings.enabled()) ApprovalWatchService.start(getApplication<Application>())
        }
        return result
    }

    /** All stored device hosts. */
    fun storedHosts(): List<Pairing> = pairingStore.all()

    /**
     * Selects the [fp] device as the active host and restarts the sessions pipeline against it.
     * Returns false when [fp] isn't a stored host.
     */
    fun selectHost(fp: String): Boolean {
        if (!pairingStore.select(fp)) return false
        // Refresh the cache before restarting, because startSessions() connects to whatever saved
        // holds.
        saved.set(pairingStore.load())
        restartSessions()
        return true
    }

    // Empty when the platform reports no model. Unlike the pairing default, this is not capped.
    private fun deviceName(): String = Build.MODEL ?: ""

    /** The update version to notify for, or null, from a fresh check and the last notified one. */
    suspend fun updateVersionToNotify(): String? =
        UpdateNotice.versionToNotify(checkForUpdate(), updateNoticeStore.lastNotified())

    /** Whether the notification permission prompt was already asked. */
    fun updatePermissionAsked(): Boolean = updateNoticeStore.permissionAsked()

    /** Marks the permission prompt as asked. */
    fun markUpdatePermissionAsked() = updateNoticeStore.setPermissionAsked()

    /** Posts the notice for [version] and, when posted, records it as the last notified one. */
    fun postUpdateNotice(version: String): Boolean =
        UpdateNotifier.notify(getApplication<Application>(), version).also { if (it) updateNoticeStore.setLastNotified(version) }

    /** The hide-thinking toggle. */
    fun hideThinking(): Boolean = displaySettings.hideThinking()

    /** Persists the hide-thinking toggle. */
    fun setHideThinking(hide: Boolean): Boolean {
        // Returns the persisted value rather than the argument, so the UI shows what was actually
        // stored.
        displaySettings.setHideThinking(hide)
        return displaySettings.hideThinking()
    }

    /** The hide-tools toggle. */
    fun hideTools(): Boolean = displaySettings.hideTools()

    /** Persists the hide-tools toggle. */
    fun setHideTools(hide: Boolean): Boolean {
        displaySettings.setHideTools(hide)
        return displaySettings.hideTools()
    }

    /** The auto-download toggle. */
    fun autoDownloadEnabled(): Boolean = autoDownloadSettings.enabled()

    /** Persists the auto-download toggle and syncs the update scheduler to match. */
    fun setAutoDownload(enabled: Boolean): Boolean {
        autoDownloadSettings.setEnabled(enabled)
        // The scheduler is driven by the value read back from the store, not by the argument, so
        // both always agree.
        UpdateScheduler.sync(getApplication<Application>(), autoDownloadSettings.enabled())
        return autoDownloadSettings.enabled()
    }

    /** The auto-install toggle. */
    fun autoInstallEnabled(): Boolean = autoInstallSettings.enabled()

    /** Persists the auto-install toggle. */
    fun setAutoInstall(enabled: Boolean): Boolean {
        autoInstallSettings.setEnabled(enabled)
        return autoInstallSettings.enabled()
    }

    /** The update-notify toggle. */
    fun updateNotifyEnabled(): Boolean = updateNotifySettings.enabled()

    /** Persists the update-notify toggle. */
    fun setUpdateNotify(enabled: Boolean): Boolean {
        updateNotifySettings.setEnabled(enabled)
        return updateNotifySettings.enabled()
    }

    /**
     * The version to auto-install for [newer], or null: only when auto-install is on and [newer]
     * is not the last auto-installed version.
     */
    fun versionToAutoInstall(newer: String?): String? =
        newer?.takeIf { autoInstallSettings.enabled() && autoInstallSettings.lastAutoInstalled() != it }

    /** Records [version] as auto-installed. */
    fun markAutoInstalled(version: String) = autoInstallSettings.setLastAutoInstalled(version)

    /** The persisted foreground-watch enabled flag. */
    fun watchEnabled(): Boolean = watchSettings.enabled()

    /**
     * Persists the enabled flag and starts/stops [ApprovalWatchService] to match. Enabling without
     * a paired host leaves the watch disabled. Returns the resulting state.
     */
    fun setWatchEnabled(enabled: Boolean): Boolean {
        val app = getApplication<Application>()
        if (!enabled) {
            watchSettings.setEnabled(false)
            ApprovalWatchService.stop(app)
            return false
        }
        // No stored host, so the flag is forced off. Returning false tells the UI that the toggle
        // did not take.
        if (!configureWatch()) {
            watchSettings.setEnabled(false)
            return false
        }
        watchSettings.setEnabled(true)
        ApprovalWatchService.start(app)
        return true
    }

    /**
     * Configures [ApprovalWatchService] with a connection to the stored host, recording connect
     * failures in the diagnostic log. Returns whether a host was configured.
     */
    private fun configureWatch(): Boolean {
        val pairing = pairingStore.load()
        if (pairing == null) {
            // Clearing the factory keeps the service from reconnecting to a host that is no longer
            // stored.
            ApprovalWatchService.configure(null)
            return false
        }
        val endpoint = Endpoint(host = pairing.host, port = pairing.port, fp = pairing.fp)
        val auth =
            DeviceAuthenticator(key = keyProvider(), tokenProvider = tokenProvider::current)
        ApprovalWatchService.configure { onIncoming ->
            RemoteConnection(
                endpoint,
                auth,
                config = ConnectionConfig(),
                tracker = SeqTracker(),
                onFailure = { failure ->
                    diagnosticLog.record("connect", "${endpoint.host}:${endpoint.port}", failure.label, 0L)
                },
                listener = onIncoming,
            )
        }
        return true
    }

    /**
     * Brings the watch service in line with the enabled flag: starts it when enabled and paired,
     * stops it otherwise. Returns the enabled state.
     */
    fun syncWatchService(): Boolean {
        val app = getApplication<Application>()
        when {
            // Disabled: stop the service without touching the pairing or the connection factory.
            !watchSettings.enabled() -> ApprovalWatchService.stop(app)
            // configureWatch() runs only when enabled, and it rewires the factory to the current
            // host before the start.
            configureWatch() -> ApprovalWatchService.start(app)
            else -> {
                // Enabled but not paired: turn the watch off.
                watchSettings.setEnabled(false)
                ApprovalWatchService.stop(app)
            }
        }
        // Reads the flag back, so the result is false after the unpaired branch even when it was
        // enabled on entry.
        return watchSettings.enabled()
    }

    /**
     * Starts the sessions pipeline against the stored host; a no-op when nothing is stored or the
     * pipeline is already running.
     */
    fun startSessions() {
        // This reads the cached record, not the store. Nothing starts until load(), confirm() or
        // selectHost() has filled the cache.
        val pairing = saved.get() ?: return
        if (sessions.get() != null) return
        val endpoint = Endpoint(host = pairing.host, port = pairing.port, fp = pairing.fp)
        val auth =
            DeviceAuthenticator(key = keyProvider(), tokenProvider = tokenProvider::current)

        // The controller is built before it is published; the loser of compareAndSet closes
        // its own controller.
        val created =
            SessionsController(
                connectionFactory = { onIncoming ->
                    connectionFactory(endpoint, auth, onIncoming) { failure ->
                        diagnosticLog.record("connect", "${endpoint.host}:${endpoint.port}", failure.label, 0L)
                    }
                },
            )
        // Two callers can both pass the null check above. Only the one whose compareAndSet
        // succeeds publishes its controller. The other closes the controller it built, which was
        // never started, so only one pipeline ever connects.
        if (!sessions.compareAndSet(null, created)) {
            created.close()
            return
        }
        // Publish the initial state before the forwarder is launched, so sessionsFlow is non-null
        // as soon as the controller is published.
        sessionsState.value = created.state.value
        sessionsJob =
            viewModelScope.launch { created.state.collect { sessionsState.value = it } }
        // Start only after the controller is published and its state is forwarded, so
        // currentSessions() and sessionsFlow already reflect it.
        created.start()
    }

    /** The running sessions controller, or null. */
    fun currentSessions(): SessionsController? = sessions.get()

    /**
     * Opens the session controller for [sid], or returns the open one for the same sid. Opening
     * a different session closes the previous one. Returns null when the pipeline is down.
     */
    fun openSession(sid: String): SessionController? {
        val hub = sessions.get() ?: return null
        val channel = SessionsChannel(hub)
        // The sid check, the close of the old session and the swap happen under one lock.
        val opened =
            synchronized(openLock) {
                // Reopening the same sid returns the existing controller straight out of the lock.
                // It is not restarted, and its existing state forwarder stays in place.
                if (openSid == sid) return openSessionController
                // The previous session is closed and replaced under the same lock as the sid
                // check, so two racing opens for different sids cannot both keep a live
                // controller.
                openSessionController?.close()
                openSid = sid
                // The prompt outbox is keyed by sid, so each session's pending prompts are stored
                // apart.
                val controller = SessionController(sid, channel, KeyValuePromptOutboxStore(store, sid))
                openSessionController = controller
                controller
            }
        // Starting and wiring the state forwarder happen outside the lock, after the new
        // controller is already visible through currentSession().
        opened.start()
        // Cancel the previous session's forwarder first, so its later emissions cannot overwrite
        // the new session's state.
        sessionStateJob?.cancel()
        sessionStateJob =
            viewModelScope.launch {
                opened.state.collect { openSessionState.value = it }
            }
        // Seed the flow with the current value so observers see the new session at once, without
        // waiting for the collector's first run.
        openSessionState.value = opened.state.value
        return opened
    }

    /** The currently open session controller, or null. */
    fun currentSession(): SessionController? = synchronized(openLock) { openSessionController }

    /** Closes the open session. */
    fun closeSession() {
        synchronized(openLock) {
            // The forwarder is cancelled before the controller is closed, so states emitted while
            // closing never reach openSessionState.
            sessionStateJob?.cancel()
            sessionStateJob = null
            openSessionController?.close()
            openSessionController = null
            openSid = null
        }
        openSessionState.value = null
    }

    /** Tears the pipeline down. Closes any open session first. */
    fun stopSessions() {
        // Open sessions talk through a SessionsChannel over the pipeline's controller, so they are
        // closed before that controller goes away.
        closeSession()
        // Cancel the state forwarder along with the controller it watches.
        sessionsJob?.cancel()
        sessionsJob = null
        // getAndSet hands the controller to exactly one caller, so concurrent stops close it at
        // most once.
        sessions.getAndSet(null)?.close()
        sessionsState.value = null
    }

    /** Stops and restarts the sessions pipeline against the stored host. */
    fun restartSessions() {
        stopSessions()
        startSessions()
    }

    override fun onCleared() {
        // Close the sessions pipeline when the ViewModel goes away.
        stopSessions()
        // Stop the pipeline while viewModelScope is still active, then let the base class clear
        // it.
        super.onCleared()
    }
}

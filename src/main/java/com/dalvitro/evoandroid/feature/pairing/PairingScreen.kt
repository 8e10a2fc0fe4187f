/*
 * Runs the pairing screen. It takes a pairing link, typed or read from a QR code, then steps
 * through confirmation, progress, success and failure as the caller's PairingState directs. For
 * scanning, LinkInput installs a frame callback in QrCameraFrames and opens a QrCamera that sends
 * each frame's luminance plane to it. A QrScanGate passes on the first decoded link, which then
 * stops the scan and goes to onSubmitInput. Disposing the scan clears the callback before closing
 * the camera, so late frames are dropped. Besides the typed link, the scan and permission flags
 * and the device name being edited, every value comes from the caller and every action goes back
 * through a callback.
 */
package com.dalvitro.evoandroid.feature.pairing

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.Surface
import android.view.TextureView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.dalvitro.evoandroid.security.Pairing

/**
 * 카메라 프레임이 들어오는 곳. QR 스캔 중인 [PairingScreen]이 받을 곳을 걸어 두고,
 * 카메라 프레임을 받는 쪽이 프레임마다 [onCameraFrame]을 부른다. 스캔 중이 아니면 프레임은 버려진다.
 */
object QrCameraFrames {
    /**
     * Volatile because the sink is set and cleared on the main thread while frames read it on the
     * camera thread. Null means frames are ignored.
     */
    @Volatile
    internal var sink: ((ByteArray, Int, Int, Int) -> Unit)? = null

    /** YUV_420_888 의 휘도(Y) 평면 한 장. 인자는 [QrLuminance.decode] 와 같다. */
    fun onCameraFrame(yPlane: ByteArray, width: Int, height: Int, rowStride: Int) {
        // The safe call reads the field once, so a sink cleared on the main thread between frames
        // is either called or skipped, never invoked as null.
        sink?.invoke(yPlane, width, height, rowStride)
    }
}

/**
 * QR 스캔 중에 뒤쪽 카메라를 연다. [preview]에 화면을 비추고, 프레임마다 휘도(Y) 평면을
 * [QrCameraFrames.onCameraFrame]으로 넘긴 뒤 이미지를 닫는다. 카메라를 열지 못하면 [onFailed]를 부른다.
 * 카메라의 상태 콜백은 메인 스레드에서, 프레임은 카메라 스레드에서 받는다.
 */
internal class QrCamera(context: Context, private val preview: SurfaceTexture, private val onFailed: () -> Unit) {
    /**
     * checkNotNull throws during construction if the camera service cannot be obtained.
     */
    private val manager = checkNotNull(context.getSystemService(CameraManager::class.java))
    private val main = Handler(Looper.getMainLooper())
    /**
     * A dedicated thread for image callbacks keeps frame copying and decoding off the main thread.
     * close() quits it.
     */
    private val thread = HandlerThread("qr-camera").apply { start() }
    /**
     * Frames are 640x480 YUV with at most two images held at once. acquireLatestImage takes the
     * newest and discards older ones, so a slow decoder skips frames instead of queueing them.
     */
    private val reader = ImageReader.newInstance(WIDTH, HEIGHT, ImageFormat.YUV_420_888, 2)
    private var device: CameraDevice? = null
    private var closed = false

    init {
        // The preview texture gets the same size as the reader, so both outputs of the session run
        // at one resolution.
        preview.setDefaultBufferSize(WIDTH, HEIGHT)
        reader.setOnImageAvailableListener({ r ->
            r.acquireLatestImage()?.use { image ->
                val y = image.planes[0]
                // Copies the whole Y buffer, row padding included; rowStride goes along so the
                // decoder can skip that padding. The copy is needed because use closes the image,
                // and with it the buffer, once the block ends.
                val bytes = ByteArray(y.buffer.remaining()).also { y.buffer.get(it) }
                QrCameraFrames.onCameraFrame(bytes, image.width, image.height, y.rowStride)
            }
        }, Handler(thread.looper))
    }

    @SuppressLint("MissingPermission") // 스캔은 카메라 권한이 있을 때만 시작된다.
    fun open() {
        try {
            // Picks the first back-facing camera in the id list. If there is none, onFailed runs
            // and nothing is opened.
            val id = manager.cameraIdList.firstOrNull {
                manager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK
            } ?: return onFailed()
            manager.openCamera(id, object : CameraDevice.StateCallback() {
                override fun onOpened(camera: CameraDevice) {
                    // If close() ran while opening was pending, the late device is closed at once
                    // instead of being kept.
                    if (closed) return camera.close()
                    device = camera
                    // Both the reader and the preview are session outputs and request targets, so
                    // every frame goes to both.
                    val targets = listOf(reader.surface, Surface(preview))
                    @Suppress("DEPRECATION") // SessionConfiguration 은 API 28부터다.
                    camera.createCaptureSession(targets, object : CameraCaptureSession.StateCallback() {
                        override fun onConfigured(session: CameraCaptureSession) {
                            // A session configured after close() is left idle; closing the device
                            // already ended it.
                            if (closed) return
                            val request = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
                            targets.forEach(request::addTarget)
                            // A repeating preview request with no capture callback; it runs until
                            // the device is closed.
                            session.setRepeatingRequest(request.build(), null, main)
                        }

                        // A failed session configuration ends the scan like a device error.
                        override fun onConfigureFailed(session: CameraCaptureSession) = failed(camera)
                    }, main)
                }

                // Disconnect and error both go through failed, which closes the device and reports
                // failure unless close() already ran.
                override fun onDisconnected(camera: CameraDevice) = failed(camera)

                override fun onError(camera: CameraDevice, error: Int) = failed(camera)
            }, main)
        } catch (e: CameraAccessException) {
            onFailed()
        }
    }

    /**
     * Reports failure only while the scan is live, so errors that arrive after the screen closed
     * the camera do not call back into a scan that has ended.
     */
    private fun failed(camera: CameraDevice) {
        camera.close()
        if (!closed) onFailed()
    }

    /**
     * Sets closed first, so callbacks still queued on the main thread see it and back off. It then
     * releases the device, the reader and the frame thread. The owner must call it when the scan
     * ends, or the camera and thread stay held.
     */
    fun close() {
        closed = true
        device?.close()
        reader.close()
        thread.quitSafely()
    }

    private companion object {
        /**
         * Shared by the reader and the preview buffer.
         */
        const val WIDTH = 640
        const val HEIGHT = 480
    }
}

/**
 * 페어링 화면 — 링크 입력(붙여넣기/QR), 기기 이름, 등록, 진행, 결과(성공/실패)를 [state]대로 그린다.
 *
 * 상태는 호출자가 쥐고 있고, 이 화면은 입력 칸과 QR 스캔 여부만 스스로 기억한다.
 */
@Composable
fun PairingScreen(
    state: PairingState,
    onSubmitInput: (String) -> Unit,
    onDeviceNameChange: (String) -> Unit,
    onPair: () -> Unit,
    onForgetUnverifiedHost: () -> Unit,
    onContinueToSessions: (Pairing) -> Unit,
    modifier: Modifier = Modifier,
    onBack: (() -> Unit)? = null,
) {
    // The whole screen scrolls, so the failure report and attempt list stay reachable on small
    // screens.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(stringResource(R.string.remote_register_title), style = MaterialTheme.typography.titleLarge)
            // 이미 등록된 PC가 있을 때만 돌아갈 곳이 있다.
            if (onBack != null) {
                TextButton(onClick = onBack, modifier = Modifier.testTag("pairing-back")) {
                    Text(stringResource(R.string.remote_register_back))
                }
            }
        }
        Text(stringResource(R.string.remote_register_subtitle), style = MaterialTheme.typography.bodyMedium)
        HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))

        // One branch per state. Idle and Invalid share the link input, Invalid adding the error.
        // Working shows the target and an indeterminate bar with no cancel button.
        when (state) {
            PairingState.Idle, PairingState.Invalid ->
                LinkInput(invalid = state == PairingState.Invalid, onSubmitInput = onSubmitInput)
            is PairingState.Ready -> ReadyPanel(state, onDeviceNameChange, onPair, onForgetUnverifiedHost)
            is PairingState.Working -> {
                HostLine(state.uri)
                Text(stringResource(R.string.remote_register_working), style = MaterialTheme.typography.bodyMedium)
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
            is PairingState.Paired -> PairedPanel(state.pairing, onContinueToSessions)
            is PairingState.Failed -> FailedPanel(state, onForgetUnverifiedHost)
        }
    }
}

/** 링크를 붙여넣거나 QR로 읽는 부분. */
@Composable
private fun LinkInput(invalid: Boolean, onSubmitInput: (String) -> Unit) {
    val context = LocalContext.current
    // Only the typed link is saveable. The scanning and denial flags use plain remember, so if the
    // activity is recreated the screen comes back without the camera open.
    var input by rememberSaveable { mutableStateOf("") }
    var scanning by remember { mutableStateOf(false) }
    var cameraDenied by remember { mutableStateOf(false) }
    // The permission result sets the two flags opposite each other: granted starts the scan,
    // refused shows the camera-needed prompt.
    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        scanning = granted
        cameraDenied = !granted
    }
    // Asks for permission only when it is not yet granted. Otherwise scanning starts at once with
    // no dialog.
    val startScan = {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            scanning = true
        } else {
            cameraPermission.launch(Manifest.permission.CAMERA)
        }
    }

    OutlinedTextField(
        value = input,
        onValueChange = { input = it },
        label = { Text(stringResource(R.string.remote_register_pasteLabel)) },
        isError = invalid,
        modifier = Modifier.fillMaxWidth().testTag("pairing-input"),
    )
    if (invalid) {
        Text(
            stringResource(R.string.remote_register_invalid),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    // Disabled for blank or whitespace-only input. The text is passed exactly as typed.
    Button(
        onClick = { onSubmitInput(input) },
        enabled = input.isNotBlank(),
        modifier = Modifier.testTag("pairing-submit"),
    ) {
        Text(stringResource(R.string.remote_register_registerWithUri))
    }
    Text(stringResource(R.string.remote_register_or), style = MaterialTheme.typography.labelSmall)

    // scanning is tested first, so after a grant from the denied prompt the camera view replaces
    // the prompt.
    when {
        scanning -> {
            // The frame callback is created once by the effect; rememberUpdatedState lets it call
            // the newest onSubmitInput even if the caller passes a new lambda later.
            val submit by rememberUpdatedState(onSubmitInput)
            // The camera's picture goes to this texture, which the preview shows; a failed camera ends the scan.
            val texture = remember { SurfaceTexture(false) }
            // Frames come on the camera's thread; the gate lets only the first parseable link through.
            DisposableEffect(Unit) {
                // A new gate each time scanning turns on, so a link let through in an earlier scan
                // does not affect this one.
                val gate = QrScanGate()
                // Runs on the camera thread. Every frame is decoded, and only a link the gate
                // returns ends scanning and is submitted.
                QrCameraFrames.sink = { data, width, height, rowStride ->
                    gate.offer(QrLuminance.decode(data, width, height, rowStride))?.let { link ->
                        scanning = false
                        submit(link)
                    }
                }
                // On camera failure the scan just ends and the scan button returns. No error text
                // is set, and cameraDenied stays false.
                val camera = QrCamera(context, texture) { scanning = false }.apply { open() }
                // Clearing the sink before closing the camera means frames still arriving during
                // teardown are dropped instead of decoded.
                onDispose {
                    QrCameraFrames.sink = null
                    camera.close()
                }
            }
            Text(stringResource(R.string.remote_register_scanQr), style = MaterialTheme.typography.bodyMedium)
            // The factory runs once per view and attaches the shared texture. The box is 3:4,
            // taller than it is wide.
            AndroidView(
                factory = { TextureView(it).apply { setSurfaceTexture(texture) } },
                modifier = Modifier.fillMaxWidth().aspectRatio(3f / 4f),
            )
            // Turning scanning off takes this branch out of composition, which runs onDispose and
            // releases the camera.
            OutlinedButton(onClick = { scanning = false }, modifier = Modifier.testTag("pairing-scan-cancel")) {
                Text(stringResource(R.string.remote_register_scanCancel))
            }
        }
        cameraDenied -> {
            Text(stringResource(R.string.remote_register_cameraNeeded), style = MaterialTheme.typography.bodySmall)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Launches the request again from the prompt, since a refusal leaves cameraDenied
                // set.
                Button(onClick = { cameraPermission.launch(Manifest.permission.CAMERA) }) {
                    Text(stringResource(R.string.remote_register_cameraAllow))
                }
                // Only hides the prompt; the scan button shows again and the pasted link stays as
                // it was.
                TextButton(onClick = { cameraDenied = false }) {
                    Text(stringResource(R.string.remote_register_pasteInstead))
                }
            }
        }
        else ->
            OutlinedButton(onClick = startScan, modifier = Modifier.testTag("pairing-scan")) {
                Text(stringResource(R.string.remote_register_scanQr))
            }
    }
}

/** 등록할 PC와 기기 이름을 보여 주고 확인을 받는다. */
@Composable
private fun ReadyPanel(
    state: PairingState.Ready,
    onDeviceNameChange: (String) -> Unit,
    onPair: () -> Unit,
    onForgetUnverifiedHost: () -> Unit,
) {
    // Kept locally: the controller trims each change, which would eat a space while typing.
    var name by remember(state.uri) { mutableStateOf(state.deviceName) }
    HostLine(state.uri)
    // remember is keyed by state.uri, so the local name resets to state.deviceName whenever the
    // link changes. Each keystroke is still passed unchanged to onDeviceNameChange.
    OutlinedTextField(
        value = name,
        onValueChange = {
            name = it
            onDeviceNameChange(it)
        },
        label = { Text(stringResource(R.string.remote_register_deviceName)) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth().testTag("pairing-device-name"),
    )
    Text(
        stringResource(R.string.remote_register_accountHint),
        color = MaterialTheme.colorScheme.outline,
        style = MaterialTheme.typography.labelSmall,
    )
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Pairing uses whatever name the caller holds at that moment; this panel does not pass the
        // local text.
        Button(onClick = onPair, modifier = Modifier.testTag("pairing-pair")) {
            Text(stringResource(R.string.remote_register_confirm))
        }
        // Cancel uses onForgetUnverifiedHost, the same callback as retry on the failure panel.
        TextButton(onClick = onForgetUnverifiedHost, modifier = Modifier.testTag("pairing-cancel")) {
            Text(stringResource(R.string.remote_register_cancel))
        }
    }
}

/** 등록 대상 PC: 이름(없으면 "PC")과 host:port. */
@Composable
private fun HostLine(uri: PairingUri) {
    Text(stringResource(R.string.remote_register_targetPc), color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.labelSmall)
    // A blank or whitespace-only hostName is replaced by "PC". For example, hostName "" with host
    // h and port 1234 gives "PC (h:1234)".
    Text(
        text = "${uri.hostName.ifBlank { "PC" }} (${uri.host}:${uri.port})",
        modifier = Modifier.testTag("pairing-host"),
        style = MaterialTheme.typography.bodyMedium,
    )
}

/**
 * Shows the new pairing's device id and fingerprint, each with a copy button, and passes the same
 * Pairing to onContinueToSessions.
 */
@Composable
private fun PairedPanel(pairing: Pairing, onContinueToSessions: (Pairing) -> Unit) {
    Text(stringResource(R.string.remote_register_done), style = MaterialTheme.typography.titleMedium)
    CopyRow(stringResource(R.string.remote_register_deviceIdLabel), pairing.deviceId, "pairing-device-id-copy")
    CopyRow(stringResource(R.string.remote_register_fingerprintLabel), pairing.fp, "pairing-fingerprint-copy")
    Button(onClick = { onContinueToSessions(pairing) }, modifier = Modifier.testTag("pairing-continue")) {
        Text(stringResource(R.string.remote_register_toSessions))
    }
}

/** 라벨, 값, 그 값을 복사하는 버튼 한 줄. */
@Composable
private fun CopyRow(label: String, value: String, tag: String) {
    Text(label, color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.labelSmall)
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(value, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
        CopyButton(text = value, tag = tag, label = label)
    }
}

@Composable
private fun FailedPanel(state: PairingState.Failed, onForgetUnverifiedHost: () -> Unit) {
    // Resolved once and used both for the visible text and for the copied report.
    val failure = stringResource(state.reason.textRes())
    Text(stringResource(R.string.remote_register_notRegistered), style = MaterialTheme.typography.titleMedium)
    Text(
        failure,
        modifier = Modifier.testTag("pairing-failure"),
        color = MaterialTheme.colorScheme.error,
        style = MaterialTheme.typography.bodyMedium,
    )
    // The host's message shows only when it has non-blank text.
    if (state.message.isNotBlank()) {
        Text(state.message, style = MaterialTheme.typography.bodySmall)
    }
    // Elapsed time is shown in seconds as a double: 1500 ms gives 1.5초 and 2000 ms gives 2.0초.
    val lines = state.attempts.map { "${it.host}:${it.port} · ${it.label} · ${it.elapsedMillis / 1000.0}초" }
    if (lines.isNotEmpty()) {
        Text(stringResource(R.string.remote_register_attempts), color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.labelSmall)
        lines.forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
    }
    // The copied report carries the failure text, the host's message and every attempted address.
    val report = (listOf(failure, state.message) + lines).filter { it.isNotBlank() }.joinToString("\n")
    // withKind = true is set only for this report; the copy rows on the success panel leave it at
    // its default.
    CopyButton(
        text = report,
        tag = "pairing-failure-copy",
        label = stringResource(R.string.remote_register_failureCopyLabel),
        withKind = true,
    )
    // Retry calls the same callback as cancel on the ready panel; the caller decides which state
    // comes next.
    Button(onClick = onForgetUnverifiedHost, modifier = Modifier.testTag("pairing-retry")) {
        Text(stringResource(R.string.remote_register_retry))
    }
}

/** 실패 사유마다 하나씩 있는 안내 문구. */
@StringRes
private fun PairingFailure.textRes(): Int =
    when (this) {
        // This when is an expression, so every PairingFailure value needs a line here; a new value
        // will not compile until it gets its string.
        PairingFailure.CODE_EXPIRED -> R.string.remote_register_failure_codeExpired
        PairingFailure.CODE_USED -> R.string.remote_register_failure_codeUsed
        PairingFailure.CODE_UNKNOWN -> R.string.remote_register_failure_codeUnknown
        PairingFailure.FINGERPRINT_MISMATCH -> R.string.remote_register_failure_fingerprintMismatch
        PairingFailure.CONNECT_TIMEOUT -> R.string.remote_register_failure_connectTimeout
        PairingFailure.CONNECT_REFUSED -> R.string.remote_register_failure_connectRefused
        PairingFailure.TLS_FAILED -> R.string.remote_register_failure_tlsFailed
        PairingFailure.CONNECT_FAILED -> R.string.remote_register_failure_connectFailed
        PairingFailure.TIMEOUT -> R.string.remote_register_failure_timeout
        PairingFailure.REJECTED -> R.string.remote_register_failure_rejected
        PairingFailure.BAD_RESPONSE -> R.string.remote_register_failure_badResponse
        PairingFailure.SERVER_NOT_VERIFIED -> R.string.remote_register_failure_serverNotVerified
        PairingFailure.LOGIN_REQUIRED -> R.string.remote_register_failure_loginRequired
        PairingFailure.NOT_APPROVED -> R.string.remote_register_failure_notApproved
        PairingFailure.ACCOUNT_MISMATCH -> R.string.remote_register_failure_accountMismatch
        PairingFailure.REMOTE_UNAVAILABLE -> R.string.remote_register_failure_remoteUnavailable
    }

// Stand-in for the desktop host program: a TLS WebSocket at wss://127.0.0.1:PORT/v1 (MockWebServer) serving
// its own self-signed P-256 certificate, whose key is the host's identity: the app pins its SPKI SHA-256 (the
// links' fp) or trusts it on first use, never through the trust store. Every connection gets a `challenge`
// (with a `pair_proof` over the current pairing code); then `pair` is checked (signature over the host's fp and
// the device key; a bearer token from an issuer of the OIDC stand-in unless requireLogin is off; the code:
// unknown, expired or used) and answered `paired` with the device id the
// key yields, or `auth` is checked against the paired device's key (and its token's `sub` against the one that
// paired it) and answered `auth.ok`; `hello` gets the
// `sessions` list and the frames after the device's cursors. The sessions themselves are in HostSessions.kt.
// link() prints and returns a pairing link to this host in the app's link grammar (versions 1-4).
package stubs

import com.dalvitro.evoandroid.protocol.Auth
import com.dalvitro.evoandroid.protocol.AuthOk
import com.dalvitro.evoandroid.protocol.Challenge
import com.dalvitro.evoandroid.protocol.CloseCode
import com.dalvitro.evoandroid.protocol.DecodeResult
import com.dalvitro.evoandroid.protocol.EnvelopeCodec
import com.dalvitro.evoandroid.protocol.ErrorMessage
import com.dalvitro.evoandroid.protocol.Frame
import com.dalvitro.evoandroid.protocol.Hello
import com.dalvitro.evoandroid.protocol.Message
import com.dalvitro.evoandroid.protocol.PairRequest
import com.dalvitro.evoandroid.protocol.Paired
import java.net.InetAddress
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

/** Listens on [port], or on a free one for 0 (a stopped host's port: the same address with another key). */
class HostStandIn(val name: String = "evo-desk", port: Int = 0) {
    private val identity = HeldCertificate.Builder().commonName(name).ecdsa256().build()
    private val tls = HandshakeCertificates.Builder().heldCertificate(identity).build()
    private val fpBytes = sha256(identity.keyPair.public.encoded)

    /** SHA-256 of the host key's SPKI, lowercase hex: the pin its links carry. */
    val fp: String = hex(fpBytes)

    internal val lock = Any()
    private val random = SecureRandom()
    private val ids = AtomicLong()
    private var server: MockWebServer? = null

    /** The port it listens on; kept across stop() and start(). */
    var port: Int = port
        private set

    /** When true, pair and auth need a bearer token from one of the stand-in issuers. */
    var requireLogin = true

    /** How long a pairing code from link() stays good. */
    var codeLifetimeMillis = 10 * 60_000L

    private var code: String? = null
    private var codeIssuedAt = 0L
    private val usedCodes = mutableSetOf<String>()

    class Device(val id: String, val name: String, val key: PublicKey, val account: String)

    private val devices = LinkedHashMap<String, Device>()
    private val revoked = mutableSetOf<String>()
    internal val links = CopyOnWriteArrayList<Link>()

    /** Every frame a device sent, decoded, in order of arrival. */
    val received: MutableList<Frame> = CopyOnWriteArrayList()

    /** The sessions it holds (s1 with one exchange, s2 empty, to start with). */
    val sessions = HostSessions(this)

    init {
        start()
    }

    /** Listens (again) on 127.0.0.1, on the same port after a stop(). */
    fun start() {
        synchronized(lock) {
            if (server != null) return
            // Below Linux's ephemeral range, so no client's own port can take it while the host is away.
            val wanted = if (port != 0) port else generateSequence { (20000..32000).random() }
                .first { p -> runCatching { java.net.ServerSocket(p, 1, InetAddress.getByName("127.0.0.1")).close() }.isSuccess }
            server = MockWebServer().apply {
                useHttps(tls.sslSocketFactory(), false)
                dispatcher = object : Dispatcher() {
                    override fun dispatch(request: RecordedRequest): MockResponse =
                        if (request.path == "/v1") MockResponse().withWebSocketUpgrade(Link()) else MockResponse().setResponseCode(404)
                }
                start(InetAddress.getByName("127.0.0.1"), wanted)
                this@HostStandIn.port = this.port
            }
        }
    }

    /** Goes away: stops listening and drops every connection. */
    fun stop() {
        val s = synchronized(lock) { server.also { server = null } } ?: return
        // Shutting down closes the sockets under every connection, with no close frame.
        links.clear()
        s.shutdown()
    }

    /**
     * A pairing link to this host with a fresh pairing code (the previous one stops being known).
     * [version] 1, 2 and 4 carry the fingerprint; 3 does not ([pinned] false), and the app then checks
     * the challenge's pair_proof.
     */
    fun link(pinned: Boolean = true, version: Int = if (pinned) 1 else 3, hosts: List<String> = listOf("127.0.0.1")): String {
        require(pinned == (version != 3)) { "only version 3 leaves the fingerprint out" }
        val code = newCode(if (version == 4) 32 else 16)
        val list = hosts.joinToString("+")
        val link = when (version) {
            1 -> "evo-remote:v1?" +
                (hosts.map { "host=" + pct(it) } + listOf("port=$port", "fp=$fp", "code=" + pct(code), "name=" + pct(name)))
                    .joinToString("&")
            2 -> "EVO-REMOTE:V2/$list/$port/${base32(fpBytes)}/$code"
            3 -> "EVO3:$list/$port/$code"
            4 -> "EVO4:$list/$port/$fp/$code"
            else -> throw IllegalArgumentException("no link version $version")
        }
        println("evo host $name: pairing link $link")
        return link
    }

    /** Ids and names of the paired devices. */
    fun devices(): Map<String, String> = synchronized(lock) { devices.mapValues { it.value.name } }

    /** Unpairs [deviceId] at the desk: its live connections get `error device_revoked` and close 4403. */
    fun revoke(deviceId: String) {
        synchronized(lock) {
            devices.remove(deviceId)
            revoked += deviceId
        }
        links.filter { it.device?.id == deviceId }.forEach { it.refuse("device_revoked", "", CloseCode.DEVICE_REVOKED) }
    }

    private fun newCode(bytes: Int): String = synchronized(lock) {
        base32(ByteArray(bytes).also(random::nextBytes)).also {
            code = it
            codeIssuedAt = System.currentTimeMillis()
        }
    }

    internal fun frame(message: Message, sid: String? = null, seq: Long? = null) =
        Frame(id = "h-${ids.incrementAndGet()}", ts = Instant.now().toString(), message = message, sid = sid, seq = seq)

    /** One device connection. */
    internal inner class Link : WebSocketListener() {
        lateinit var socket: WebSocket
        private var nonce = ""

        /** The device once `auth` passed. */
        var device: Device? = null

        /** True once `hello` got its `sessions`: session frames go out from then on. */
        var ready = false

        override fun onOpen(webSocket: WebSocket, response: Response) {
            socket = webSocket
            links += this
            nonce = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(24).also(random::nextBytes))
            val proof = synchronized(lock) { code }?.let { pairProof(it, nonce) }
            send(frame(Challenge(nonce, 60, proof)))
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val frame = (EnvelopeCodec.decodeFromDevice(text) as? DecodeResult.Success)?.frame ?: return
            received += frame
            synchronized(lock) {
                when (val m = frame.message) {
                    is PairRequest -> pair(m)
                    is Auth -> auth(m)
                    is Hello -> if (device != null) {
                        ready = true
                        sessions.hello(this, m)
                    }
                    else -> if (device != null) sessions.handle(this, frame)
                }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            links -= this
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            links -= this
        }

        fun send(frame: Frame) = socket.send(EnvelopeCodec.encode(frame))

        fun refuse(code: String, message: String, close: Int? = null) {
            send(frame(ErrorMessage(code, message)))
            if (close != null) socket.close(close, code)
        }

        private fun pair(m: PairRequest) {
            val key = publicKey(m.publicKey)
            if (key == null || !verify(key, "evo-remote-pair-v1\n$nonce\n$fp\n${m.publicKey}", m.sig)) {
                return refuse("pair_failed", "bad_signature")
            }
            val account = account(m.token) ?: return refuse("login_required", "sign in first")
            val given = m.code.uppercase()
            val failure = when {
                given in usedCodes -> "code_used"
                given != code -> "code_unknown"
                System.currentTimeMillis() - codeIssuedAt > codeLifetimeMillis -> "code_expired"
                else -> null
            }
            if (failure != null) return refuse("pair_failed", failure)
            usedCodes += given
            code = null
            val id = hex(sha256(key.encoded).copyOf(16))
            revoked -= id
            devices[id] = Device(id, m.deviceName, key, account)
            send(frame(Paired(id)))
        }

        private fun auth(m: Auth) {
            if (m.deviceId in revoked) return refuse("device_revoked", "", CloseCode.DEVICE_REVOKED)
            val paired = devices[m.deviceId] ?: return refuse("auth_failed", "unknown device", CloseCode.AUTH)
            if (!verify(paired.key, "evo-remote-auth-v1\n$nonce\n$fp", m.sig)) return refuse("auth_failed", "bad signature", CloseCode.AUTH)
            val account = account(m.token) ?: return refuse("login_required", "sign in first")
            if (paired.account.isNotEmpty() && account.isNotEmpty() && account != paired.account) {
                return refuse("account_mismatch", "paired by another account")
            }
            device = paired
            send(frame(AuthOk(paired.id, name, VERSION, user = account, fp = fp)))
        }
    }

    /**
     * The account a bearer token names (its `sub`), "" for no token when login is not required, or null
     * when it is refused: not a JWT, or an issuer other than the stand-in issuers (the signature is not
     * checked here).
     */
    private fun account(token: String?): String? {
        if (token.isNullOrBlank()) return if (requireLogin) null else ""
        val claims = runCatching {
            Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(token.split('.')[1]))) as JsonObject
        }.getOrNull() ?: return null
        fun claim(key: String) = (claims[key] as? JsonPrimitive)?.contentOrNull
        val issuers = listOfNotNull(System.getProperty("evo.personal_issuer"), System.getProperty("evo.org_issuer"))
        if (claim("iss") !in issuers) return null
        return claim("sub") ?: ""
    }

    private fun pairProof(code: String, nonce: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(sha256(code.uppercase().toByteArray()), "HmacSHA256"))
        return Base64.getEncoder().encodeToString(mac.doFinal("evo-remote-server-v3\n$nonce\n$fp".toByteArray()))
    }

    private fun publicKey(base64: String): PublicKey? = runCatching {
        KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(base64)))
    }.getOrNull()

    private fun verify(key: PublicKey, payload: String, sig: String): Boolean = runCatching {
        Signature.getInstance("SHA256withECDSA").run {
            initVerify(key)
            update(payload.toByteArray())
            verify(Base64.getDecoder().decode(sig))
        }
    }.getOrDefault(false)

    companion object {
        const val VERSION = "stand-in 1"

        private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes)

        private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

        /** RFC 4648 Base32, unpadded. */
        private fun base32(bytes: ByteArray): String {
            val alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
            val out = StringBuilder()
            var buffer = 0
            var bits = 0
            for (b in bytes) {
                buffer = (buffer shl 8) or (b.toInt() and 0xFF)
                bits += 8
                while (bits >= 5) {
                    bits -= 5
                    out.append(alphabet[(buffer shr bits) and 31])
                }
            }
            if (bits > 0) out.append(alphabet[(buffer shl (5 - bits)) and 31])
            return out.toString()
        }

        /** Percent-encodes all but the unreserved characters, as UTF-8. */
        private fun pct(value: String) = value.toByteArray().joinToString("") { b ->
            val c = b.toInt().toChar()
            if (c.isLetterOrDigit() && b >= 0 || c in "-._~") c.toString() else "%%%02X".format(b)
        }
    }
}

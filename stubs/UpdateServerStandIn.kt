// Stand-in for the update server: an HTTPS MockWebServer on loopback serving the dev channel's latest
// release under <base>/evo-android/dev/latest/ (base = the app's setting evo.update_base_url): VERSION,
// the hash list SHA256SUMS, its detached signature SHA256SUMS.sig (base64 DER ECDSA P-256 SHA-256 over the
// list's exact bytes) and evo-android.apk. It builds these files itself for the version a test serves: a
// small zip as the "APK", the list from that file's SHA-256, the signature with its own key pair (not the
// release key the app pins). A test can serve another version, corrupt the hash, hold the answers back,
// or make it unreachable.
package stubs

import com.dalvitro.evoandroid.BuildConfig
import java.io.File
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy

class UpdateServerStandIn {
    val server: MockWebServer = StandIns.https()

    /** The address the app's setting evo.update_base_url takes. */
    val base: String = StandIns.base(server) + "/repository/bin-dev"

    /** The directory the files are served from, as the app builds it from [base]. */
    val latestDir: String get() = "$base/$LATEST"

    private val keys: KeyPair =
        KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()

    /** The stand-in's signing key, X.509 SubjectPublicKeyInfo in base64 (the form the app's verifier takes). */
    val publicKeySpkiB64: String = Base64.getEncoder().encodeToString(keys.public.encoded)

    private val dir: File = File.createTempFile("evo-update", "").apply { delete(); mkdirs(); deleteOnExit() }

    /** The served file names, in the order the app asked for them. */
    val fetched: MutableList<String> = CopyOnWriteArrayList()

    /** False: every connection is dropped, so the server can't be reached. */
    @Volatile var reachable = true

    /** While set, every answer waits for it to be counted down. */
    @Volatile var held: CountDownLatch? = null

    /** The version served; setting it builds the files anew. */
    @Volatile var version: String = ""
        set(value) {
            field = value
            build(value, corrupt = false)
        }

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = answer(request)

            override fun peek(): MockResponse =
                if (reachable) super.peek() else MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START)
        }
        reset()
    }

    /** Serves the installed build's version again, reachable, with a true hash list; forgets [fetched]. */
    fun reset() {
        held?.countDown()
        held = null
        reachable = true
        version = BuildConfig.VERSION_NAME
        fetched.clear()
    }

    /** The served APK's bytes. */
    fun apk(): ByteArray = File(dir, APK).readBytes()

    /** Lists a hash in SHA256SUMS that the APK does not have (the list is still signed). */
    fun corruptHash() = build(version, corrupt = true)

    /** Serves no SHA256SUMS.sig; the hash list stays. */
    fun dropSignature() = File(dir, "$SUMS.sig").delete()

    @Synchronized
    private fun build(version: String, corrupt: Boolean) {
        val apk = File(dir, APK)
        ZipOutputStream(apk.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("assets/version.txt"))
            zip.write(version.toByteArray())
            zip.closeEntry()
        }
        var hash = sha256(apk.readBytes())
        if (corrupt) hash = sha256(hash.toByteArray())
        val sums = "$hash  $APK\n".toByteArray()
        File(dir, SUMS).writeBytes(sums)
        val sig = Signature.getInstance("SHA256withECDSA").run { initSign(keys.private); update(sums); sign() }
        File(dir, "$SUMS.sig").writeText(Base64.getEncoder().encodeToString(sig))
        File(dir, "VERSION").writeText("$version\n")
    }

    private fun answer(request: RecordedRequest): MockResponse {
        held?.await()
        if (!reachable) return MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
        val prefix = "/repository/bin-dev/$LATEST/"
        val path = request.path.orEmpty()
        val name = path.removePrefix(prefix)
        val file = File(dir, name)
        if (request.method != "GET" || !path.startsWith(prefix) || "/" in name || !file.isFile) {
            return MockResponse().setResponseCode(404)
        }
        fetched += name
        return MockResponse().setBody(okio.Buffer().write(file.readBytes()))
    }

    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private companion object {
        const val LATEST = "evo-android/dev/latest"
        const val APK = "evo-android.apk"
        const val SUMS = "SHA256SUMS"
    }
}

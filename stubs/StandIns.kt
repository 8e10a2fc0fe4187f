// Starts the stand-ins for the servers the app talks to, on loopback, once per class loader, and points
// the app at them: each address through its setting (the evo.* system properties that BuildConfig reads),
// and their TLS certificate through the run's trust store (javax.net.ssl.trustStore), never by code that
// trusts everything. Tests and the start command call start() before the app's classes are first used.
package stubs

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

object StandIns {
    private val authority: HeldCertificate =
        HeldCertificate.Builder().certificateAuthority(0).commonName("evo stand-ins").build()

    /** The certificate the HTTPS stand-ins serve, signed by [authority], for 127.0.0.1 and localhost. */
    val serverCertificates: HandshakeCertificates =
        HandshakeCertificates.Builder()
            .heldCertificate(
                HeldCertificate.Builder().commonName("localhost").addSubjectAlternativeName("localhost")
                    .addSubjectAlternativeName("127.0.0.1").signedBy(authority).build(),
            ).build()

    private var started = false

    @Synchronized
    fun start() {
        if (started) return
        trustAuthority()
        oidc = OidcProviderStandIn()
        System.setProperty("evo.personal_issuer", oidc.personalIssuer)
        System.setProperty("evo.org_issuer", oidc.orgIssuer)
        bugGateway = BugGatewayStandIn { token -> oidc.grants.any { it.accessToken == token } }
        System.setProperty("evo.bug_report_url", bugGateway.base)
        updateServer = UpdateServerStandIn()
        System.setProperty("evo.update_base_url", updateServer.base)
        host = HostStandIn()
        started = true
    }

    /** The desktop host; its links point the app at it. A second one: HostStandIn("name"). */
    lateinit var host: HostStandIn
        private set

    /** The update server (evo.update_base_url). */
    lateinit var updateServer: UpdateServerStandIn
        private set

    /** The bug-report gateway (evo.bug_report_url). */
    lateinit var bugGateway: BugGatewayStandIn
        private set

    /** The sign-in service: both issuers (evo.personal_issuer, evo.org_issuer). */
    lateinit var oidc: OidcProviderStandIn
        private set

    /** An HTTPS MockWebServer on loopback, serving [serverCertificates]. */
    fun https(): MockWebServer =
        MockWebServer().apply {
            useHttps(serverCertificates.sslSocketFactory(), false)
            start(InetAddress.getByName("127.0.0.1"), 0)
        }

    /** Base URL of [server] without a trailing slash. */
    fun base(server: MockWebServer): String = server.url("/").toString().trimEnd('/')

    private fun trustAuthority() {
        val store = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("evo-stand-ins", authority.certificate)
        }
        val file = File.createTempFile("evo-stand-ins", ".p12").apply { deleteOnExit() }
        file.outputStream().use { store.store(it, "changeit".toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", file.absolutePath)
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
    }
}

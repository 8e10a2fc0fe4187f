package com.dalvitro.evoandroid.transport

import com.dalvitro.evoandroid.protocol.RemoteCrypto
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSession
import javax.net.ssl.X509TrustManager

/**
 * Certificate pinning by public-key fingerprint instead of CA validation.
 *
 *  - The leaf certificate is accepted only if the fingerprint of its
 *    public key equals [fp] (compared in constant time).
 *  - Client certificates are never accepted.
 */
class FingerprintTrustManager(private val fp: String) : X509TrustManager {

    init {
        require(RemoteCrypto.isFingerprint(fp)) { "fp must be 64 lowercase hex chars" }
    }

    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        // Only the leaf is checked and the rest of the chain is ignored. A null or empty chain is
        // rejected.
        val leaf = chain?.firstOrNull() ?: throw CertificateException("empty server certificate chain")
        // The validity window is still enforced.
        leaf.checkValidity()
        // The pin covers the encoded public key, so a reissued certificate with the same key still
        // matches.
        val actual = RemoteCrypto.fingerprint(leaf.publicKey.encoded)
        if (!matchesPin(actual)) {
            throw FingerprintMismatchException(fp, actual)
        }
    }

    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        throw CertificateException("client certificates are not accepted")
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()

    /**
     * Checks the pin against the session's leaf certificate, e.g. from a
     * HostnameVerifier. Returns false when the peer is unverified.
     */
    fun verifySession(session: SSLSession): Boolean {
        // peerCertificates throws when the peer is unverified. That case and a non-X.509 leaf both
        // count as no match.
        val leaf = try {
            session.peerCertificates.firstOrNull() as? X509Certificate
        } catch (e: SSLPeerUnverifiedException) {
            null
        } ?: return false
        return matchesPin(RemoteCrypto.fingerprint(leaf.publicKey.encoded))
    }

    /**
     * Unequal lengths give false, and equal lengths are compared without an early exit.
     */
    private fun matchesPin(actual: String): Boolean =
        MessageDigest.isEqual(actual.toByteArray(Charsets.US_ASCII), fp.toByteArray(Charsets.US_ASCII))
}

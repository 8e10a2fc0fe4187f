package com.dalvitro.evoandroid.transport

import com.dalvitro.evoandroid.protocol.RemoteCrypto

import java.security.cert.CertificateException
import java.security.cert.X509Certificate

import javax.net.ssl.X509TrustManager

/**
 * Accepts the host's own (self-signed) certificate without building a CA
 * chain: it only checks the leaf certificate's validity period and records
 * the fingerprint of its public key, so the caller can compare it with the
 * expected one.
 */
class TrustOnFirstUseTrustManager : X509TrustManager {
  /**
   * Written on the TLS handshake thread, read from others.
   */
  @Volatile private var seen: String? = null

  /** Fingerprint of the host certificate this manager last accepted. */
  val fingerprint: String? get() = seen

  /**
   * Any in-date leaf passes. Comparing fingerprint with the expected value is the caller's job.
   */
  override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
    val leaf =
        chain?.firstOrNull() ?: throw CertificateException("empty server certificate chain")
    leaf.checkValidity()
    // Hashes the encoded public key rather than the whole certificate, so a reissued certificate
    // with the same key gives the same value.
    seen = RemoteCrypto.fingerprint(leaf.publicKey.encoded)
  }

  override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
    throw CertificateException("client certificates are not accepted")
  }

  /**
   * Empty, so no issuer hints are offered.
   */
  override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
}

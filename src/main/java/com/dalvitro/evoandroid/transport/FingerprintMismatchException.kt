package com.dalvitro.evoandroid.transport

import java.security.cert.CertificateException

/**
 * Thrown when the server's key fingerprint differs from the expected one.
 */
class FingerprintMismatchException(
    val expected: String,
    val actual: String
) : CertificateException("server SPKI fingerprint mismatch")

package com.dalvitro.evoandroid.protocol

import java.io.IOException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.SignatureException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException

/**
 * The platform-held device key. The private key never leaves the implementation; callers only get
 * the public key and ask for signatures over payloads.
 */
interface DeviceKey {
    /** The DER SubjectPublicKeyInfo of the device public key. */
    @get:Throws(IOException::class, KeyStoreException::class, NoSuchAlgorithmException::class, CertificateException::class)
    val publicKeySpki: ByteArray

    /** Sign [payload] with the device private key. */
    @Throws(
        IOException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        SignatureException::class,
        UnrecoverableKeyException::class,
        CertificateException::class,
    )
    fun sign(payload: ByteArray): ByteArray
}

package com.dalvitro.evoandroid.protocol

import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * The remote-protocol's cryptographic identity rules: the signed payloads,
 * the SHA-256 fingerprint and truncated device id, and SHA256withECDSA
 * signature checks. Every identifier is derived from the SPKI-DER public key.
 */
object RemoteCrypto {
    /**
     * Distinct prefixes keep auth and pair payloads from ever being byte-equal, so a signature
     * over one never verifies as the other.
     */
    private const val AUTH_PREFIX = "evo-remote-auth-v1"

    private const val PAIR_PREFIX = "evo-remote-pair-v1"

    /** Signature algorithm: ECDSA over SHA-256. */
    const val SIGNATURE_ALGORITHM = "SHA256withECDSA"

    /** A well-formed fingerprint: exactly 64 lowercase hex characters. */
    private val FP_RE = Regex("[0-9a-f]{64}")

    /** A well-formed key fingerprint (lowercase hex, no labels). */
    fun isFingerprint(value: String): Boolean = FP_RE.matches(value)

    /** `sha256(spki-der)` as lowercase hex. */
    fun fingerprint(spkiDer: ByteArray): String = sha256(spkiDer).toHex()

    /** `deviceId = sha256(spki-der)[:16]` as lowercase hex. */
    fun deviceId(spkiDer: ByteArray): String = sha256(spkiDer).copyOf(16).toHex()

    /** Base64 (standard, padded) of the SPKI-DER public key. */
    fun encodePublicKey(spkiDer: ByteArray): String = Base64.getEncoder().encodeToString(spkiDer)

    /** Challenge to sign when pairing: prefix, nonce, fingerprint and public key, newline-separated. */
    fun pairPayload(
        nonce: String,
        fp: String,
        publicKey: String,
    ): ByteArray = "$PAIR_PREFIX\n$nonce\n$fp\n$publicKey".toByteArray(Charsets.UTF_8)

    /** Challenge to sign when authenticating: prefix, nonce and fingerprint, newline-separated. */
    fun authPayload(
        nonce: String,
        fp: String,
    ): ByteArray = "$AUTH_PREFIX\n$nonce\n$fp".toByteArray(Charsets.UTF_8)

    /** Decodes a base64 SPKI-DER EC public key, or null if it is malformed. */
    fun decodePublicKey(base64Spki: String): PublicKey? =
        try {
            // Only EC keys decode; an SPKI for another algorithm fails spec parsing and yields
            // null.
            KeyFactory.getInstance("EC").generatePublic(
                X509EncodedKeySpec(Base64.getDecoder().decode(base64Spki)),
            )
        } catch (_: IllegalArgumentException) {
            // The base64 decoder throws IllegalArgumentException on malformed input.
            null
        } catch (_: GeneralSecurityException) {
            null
        }

    /** True when [base64Sig] is a valid [SIGNATURE_ALGORITHM] signature of [payload]. */
    fun verify(
        publicKey: PublicKey,
        payload: ByteArray,
        base64Sig: String,
    ): Boolean =
        try {
            Signature.getInstance(SIGNATURE_ALGORITHM).run {
                initVerify(publicKey)
                update(payload)
                // Decoding inside the try turns bad base64 into false; the decoded bytes must be a
                // DER-encoded ECDSA signature.
                verify(Base64.getDecoder().decode(base64Sig))
            }
        } catch (_: IllegalArgumentException) {
            false
        } catch (_: GeneralSecurityException) {
            false
        }

    /**
     * MessageDigest instances are not thread-safe, so each call gets its own.
     */
    private fun sha256(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(data)

    /**
     * Each byte becomes two hex digits, negatives as unsigned (-1 gives "ff"), so a 32-byte digest
     * yields the 64 characters FP_RE expects.
     */
    private fun ByteArray.toHex(): String = joinToString(separator = "") { "%02x".format(it) }
}

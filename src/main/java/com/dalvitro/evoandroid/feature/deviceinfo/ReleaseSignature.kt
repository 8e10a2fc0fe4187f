package com.dalvitro.evoandroid.feature.deviceinfo

import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * The release-integrity public key and the verification of signed
 * `SHA256SUMS` release assets against it.
 *
 * Only the PUBLIC half is compiled into the build.
 */
object ReleaseSignature {
    /**
     * SHA-256 fingerprint of [PUBLIC_KEY_SPKI_B64], lowercase hex.
     */
    const val PUBLIC_KEY_SHA256 = "4a925d53b9f633f87c9e4a9f6898168857014e8decdcef7059fbf7460a629cc7"

    /**
     * Release-signing public key: ECDSA P-256, X.509 SubjectPublicKeyInfo,
     * base64 DER.
     */
    const val PUBLIC_KEY_SPKI_B64 =
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE9rNlbSeYsNnLV84krJYs" +
            "+kdrZkJe3kS817YB2DYC0F3naFLjTgO9k/7OIa1jPX2WNjdsWuDN52l7vAPU4z2nRQ=="

    /**
     * SHA-256 over the SPKI bytes, lowercase hex; `null` if the input is
     * not valid base64.
     */
    fun fingerprintOf(publicKeySpkiB64: String): String? =
        runCatching {
            // Trimming lets a trailing newline from a file or header through, since the basic
            // decoder rejects whitespace; any other bad input throws and becomes null.
            val spki = Base64.getDecoder().decode(publicKeySpkiB64.trim())
            MessageDigest.getInstance("SHA-256").digest(spki)
                .joinToString("") { "%02x".format(it) }
        }.getOrNull()

    /**
     * Verify [sums] (the raw SHA256SUMS bytes) against a base64 DER
     * ECDSA-SHA256 [sigB64], under [publicKeySpkiB64] (defaults to the
     * pinned release key).
     *
     * Returns false — never throws — on ANY malformed base64, bad key,
     * bad signature.
     */
    fun verify(
        sums: ByteArray,
        sigB64: String,
        publicKeySpkiB64: String = PUBLIC_KEY_SPKI_B64,
    ): Boolean =
        runCatching {
            // The signature must be DER-encoded, as SHA256withECDSA expects; a raw 64-byte r||s
            // form fails verification.
            val sig = Base64.getDecoder().decode(sigB64.trim())
            // An empty or all-whitespace signature is rejected before any key is parsed.
            if (sig.isEmpty()) return@runCatching false
            // Key parsing sits inside runCatching, so a malformed or non-EC key yields false, not
            // an exception.
            val key = KeyFactory.getInstance("EC")
                .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(publicKeySpkiB64.trim())))
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(key)
                // The exact raw bytes are verified, so any change to line endings or whitespace in
                // SHA256SUMS fails.
                update(sums)
                verify(sig)
            }
        }.getOrDefault(false)
}

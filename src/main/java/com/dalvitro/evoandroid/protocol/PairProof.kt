package com.dalvitro.evoandroid.protocol

import java.security.InvalidKeyException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Base64
import java.util.Locale

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Deterministic proof that the sender knows the pairing [code], for [PairRequest.sig].
 *
 * It binds the code, the [nonce] and the fingerprint [fp], so the proof can't be reused
 * for another code, nonce or fingerprint.
 */
object PairProof {
    /** HMAC-SHA256 domain prefix. */
    private const val PREFIX = "evo-remote-server-v3"
    /**
     * The same name serves both Mac.getInstance and SecretKeySpec, so the key is tagged for the
     * algorithm that uses it.
     */
    private const val MAC_ALGORITHM = "HmacSHA256"

    /** The standard (padded) Base64 `sig` value for [fp]. */
    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun compute(code: String, nonce: String, fp: String): String =
        Base64.getEncoder().encodeToString(computeBytes(code, nonce, fp))

    /**
     * Constant-time: does [given] (a standard Base64 string) equal the proof for
     * ([code], [nonce], [fp])? Returns false for blank/invalid Base64.
     */
    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun verify(code: String, nonce: String, fp: String, given: String?): Boolean {
        // Null or empty fails here without computing the MAC.
        if (given.isNullOrEmpty()) return false
        val received = try {
            // Standard decoder, matching compute; a URL-safe sig containing '-' or '_' fails to
            // decode and verifies false.
            Base64.getDecoder().decode(given)
        } catch (e: IllegalArgumentException) {
            return false
        }
        // isEqual doesn't stop at the first differing byte, so timing doesn't reveal how much of a
        // guess matched. A wrong length returns false.
        return MessageDigest.isEqual(computeBytes(code, nonce, fp), received)
    }

    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    private fun computeBytes(code: String, nonce: String, fp: String): ByteArray {
        // key = SHA-256(uppercase(code)), so a lowercase code still pairs.
        val key = MessageDigest.getInstance("SHA-256")
            .digest(code.uppercase(Locale.ROOT).toByteArray(Charsets.UTF_8))

        // msg = PREFIX '\n' nonce '\n' fp
        val msg = "$PREFIX\n$nonce\n$fp".toByteArray(Charsets.UTF_8)

        val mac = Mac.getInstance(MAC_ALGORITHM)
        // The key is always 32 bytes, the SHA-256 output, whatever the code's length.
        mac.init(SecretKeySpec(key, MAC_ALGORITHM))
        // 32-byte MAC, so compute returns 44 Base64 characters ending in one '='.
        return mac.doFinal(msg)
    }
}

package com.dalvitro.evoandroid.protocol

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

/**
 * PKCE pair (RFC 7636, `S256`): a [verifier], its [challenge] and a separate [state].
 *
 * challenge = `base64url_nopad(SHA-256(verifier))`.
 */
class Pkce private constructor(
    /** Random high-entropy secret. Never logged. */
    val verifier: String,
    /** `base64url_nopad(SHA-256(verifier))`. */
    val challenge: String,
    /** 32 random bytes, base64url (no pad); distinct from the verifier. */
    val state: String,
) {
    companion object {
        /** PKCE challenge method: SHA-256. (Never `plain`.) */
        const val METHOD = "S256"

        /**
         * 32 bytes encode to 43 base64url characters, the minimum verifier length RFC 7636 allows
         * (43 to 128).
         */
        private const val VERIFIER_BYTES = 32
        private const val STATE_BYTES = 32

        /** Generate a fresh verifier + challenge + state from [random] (secure by default). */
        fun generate(random: SecureRandom = SecureRandom()): Pkce {
            // The verifier is drawn before the state from the same source, so the two never share
            // bytes.
            val verifier = randomToken(random, VERIFIER_BYTES)
            return Pkce(
                verifier = verifier,
                challenge = challengeOf(verifier),
                state = randomToken(random, STATE_BYTES),
            )
        }

        /**
         * `base64url_nopad(SHA-256(verifier))`: SHA-256 over the verifier's ASCII bytes,
         * then URL-safe-alphabet Base64 with padding stripped.
         */
        fun challengeOf(verifier: String): String {
            val digest = MessageDigest.getInstance("SHA-256")
            // Generated verifiers are pure base64url ASCII. A restored verifier with non-ASCII
            // characters would have them replaced, changing the challenge.
            val hash = digest.digest(verifier.toByteArray(Charsets.US_ASCII))
            // The 32-byte hash gives a 43-character challenge.
            return base64Url(hash)
        }

        /** [bytes] of [random], Base64-URL-encoded without padding (RFC 7636 / RFC 4648 §5). */
        private fun randomToken(random: SecureRandom, bytes: Int): String {
            val buffer = ByteArray(bytes)
            random.nextBytes(buffer)
            return base64Url(buffer)
        }

        /** Rebuild a [Pkce] from a persisted [verifier] + [state]. */
        fun restore(verifier: String, state: String): Pkce =
            Pkce(verifier = verifier, challenge = challengeOf(verifier), state = state)

        /** Standard Base64-URL (`-` / `_`) with padding stripped, per RFC 7636 / RFC 4648 §5. */
        private fun base64Url(data: ByteArray): String =
            Base64.getUrlEncoder().withoutPadding().encodeToString(data)
    }
}

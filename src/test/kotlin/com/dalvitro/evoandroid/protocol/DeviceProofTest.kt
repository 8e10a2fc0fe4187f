/*
 * Checks the device's signatures and the server's pairing proof against values computed here with
 * the JDK. A DeviceAuthenticator over an in-memory P-256 key must produce pair and auth requests
 * that RemoteCrypto verifies. PairProof.verify must accept only the HMAC built from the right code
 * and nonce.
 */
package com.dalvitro.evoandroid.protocol

import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DeviceProofTest {
    /**
     * A 64-hex-digit fingerprint used in every payload below.
     */
    private val fp = "ab".repeat(32)

    @Test
    fun pairAndAuthSignedWithP256KeyVerify() {
        val pair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        // A DeviceKey backed by the JDK key pair, signing with SHA256withECDSA.
        val key = object : DeviceKey {
            override val publicKeySpki: ByteArray get() = pair.public.encoded
            override fun sign(payload: ByteArray): ByteArray =
                Signature.getInstance("SHA256withECDSA").run { initSign(pair.private); update(payload); sign() }
        }
        // The lambda supplies the token that auth requests carry.
        val authenticator = DeviceAuthenticator(key) { "tok" }
        val challenge = Challenge(nonce = "n1", expiresIn = 30)

        val request = authenticator.pair(challenge, fp, "CODE", "phone")
        val publicKey = RemoteCrypto.decodePublicKey(request.publicKey)!!
        // The pair signature covers the nonce, the fingerprint and the public key the request
        // itself sends.
        assertTrue(RemoteCrypto.verify(publicKey, RemoteCrypto.pairPayload("n1", fp, request.publicKey), request.sig))

        val auth = authenticator.auth(challenge, fp)
        assertTrue(RemoteCrypto.verify(publicKey, RemoteCrypto.authPayload("n1", fp), auth.sig))
        // The device id is derived from the SPKI bytes of the public key.
        assertEquals(RemoteCrypto.deviceId(pair.public.encoded), auth.deviceId)
        assertEquals("tok", auth.token)
        // A signature over one payload does not pass for the other.
        assertFalse(RemoteCrypto.verify(publicKey, RemoteCrypto.authPayload("n1", fp), request.sig))
    }

    @Test
    fun pairProofAcceptsRightProofAndRefusesWrongOne() {
        // Built here from the wire rule: HMAC-SHA256(sha256(UPPER(code)), prefix \n nonce \n fp).
        val key = MessageDigest.getInstance("SHA-256").digest("ABC234".toByteArray())
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }
        val proof = Base64.getEncoder().encodeToString(mac.doFinal("evo-remote-server-v3\nn1\n$fp".toByteArray()))

        // The code is given in lowercase and still matches, because the rule uppercases it before
        // hashing.
        assertTrue(PairProof.verify("abc234", "n1", fp, proof))
        assertFalse(PairProof.verify("abc234", "n2", fp, proof))
        assertFalse(PairProof.verify("abc235", "n1", fp, proof))
        // A missing proof is refused rather than raising an error.
        assertFalse(PairProof.verify("abc234", "n1", fp, null))
    }
}

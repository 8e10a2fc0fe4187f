package com.dalvitro.evoandroid.security

import java.security.GeneralSecurityException
import java.util.Base64

import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Android Keystore 키로 비밀 값을 암호화하는 SecretCipher.
 *
 * 암호화: AES/GCM/NoPadding. iv 를 앞에 붙여 base64 + "v1:" prefix(평문과 구분).
 * AAD 는 호출자가 넘긴 문맥에 암호문을 묶어, 다른 문맥으로는 복호화되지 않게 한다.
 */
class KeystoreSecretCipher(
    private val backend: SecretKeyBackend,
    private val alias: String,
) : SecretCipher {

    constructor(alias: String = DEFAULT_ALIAS) : this(AndroidSecretKeyBackend, alias)

    // 같은 alias 에 키가 두 번 만들어지지 않도록 키 조회/생성을 직렬화하는 per-instance 락.
    private val lock = Any()

    // encrypt 만 키를 만들 수 있다. decrypt 는 키가 없으면 새 키를 만들지 않는다.
    override fun encrypt(plain: String, aad: String): String = guard("암호화하지 못했습니다") {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, keyForEncrypt())
        cipher.updateAAD(aad.toByteArray(Charsets.UTF_8))
        val iv = cipher.iv
        // Decrypt reads the first 12 bytes of the blob as the IV, so any other size would misalign
        // the layout.
        check(iv.size == SecretFormat.IV_BYTES) { "unexpected iv size" }
        val body = cipher.doFinal(plain.toByteArray(Charsets.UTF_8))
        SecretFormat.PREFIX + Base64.getEncoder().encodeToString(iv + body)
    }

    override fun decrypt(stored: String, aad: String): String = guard("복호화하지 못했습니다") {
        require(SecretFormat.isEncoded(stored)) { "not an encrypted value" }
        // Drops the three-character "v1:" prefix that encrypt adds.
        val blob = Base64.getDecoder().decode(stored.substring(SecretFormat.PREFIX.length))
        require(blob.size >= SecretFormat.IV_BYTES + SecretFormat.TAG_BYTES) { "too short" } // iv + 최소 GCM tag

        // A missing key fails here and is never created, so decrypt can't replace a lost key with
        // a fresh one.
        val key = existingKey() ?: error("key is missing")
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // The IV is blob bytes 0..11, and the tag length is 128 bits (16 bytes), matching what
        // encrypt writes.
        cipher.init(
            Cipher.DECRYPT_MODE,
            key,
            GCMParameterSpec(SecretFormat.TAG_BITS, blob, 0, SecretFormat.IV_BYTES),
        )
        // The AAD must equal the one used at encryption, or doFinal throws and guard wraps it.
        cipher.updateAAD(aad.toByteArray(Charsets.UTF_8))
        val clear = cipher.doFinal(blob, SecretFormat.IV_BYTES, blob.size - SecretFormat.IV_BYTES)
        String(clear, Charsets.UTF_8)
    }

    /** encrypt 전용: 없으면 만들고 있으면 재사용. lock 안에서 get-or-create. */
    private fun keyForEncrypt(): SecretKey = synchronized(lock) {
        // The check and generate run together under the lock so two encrypts in this instance
        // can't both generate.
        if (!backend.containsAlias(alias)) backend.generate(alias)
        backend.secretKey(alias) ?: error("key is missing")
    }

    /** decrypt 전용: 없으면 null(만들지 않음). */
    private fun existingKey(): SecretKey? = synchronized(lock) {
        if (backend.containsAlias(alias)) backend.secretKey(alias) else null
    }

    // 보안/런타임 예외를 SecretStorageException 으로 감싼다.
    private inline fun <T> guard(what: String, block: () -> T): T = try {
        block()
    } catch (e: GeneralSecurityException) {
        throw SecretStorageException(what, e)
    } catch (e: RuntimeException) {
        throw SecretStorageException(what, e)
    }

    companion object {
        const val DEFAULT_ALIAS = "evo.token.v1"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
    }
}

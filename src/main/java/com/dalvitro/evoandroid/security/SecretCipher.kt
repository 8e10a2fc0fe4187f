/*
 * Declares the encrypt and decrypt contract that binds each ciphertext to an aad string.
 */
package com.dalvitro.evoandroid.security

interface SecretCipher {
    fun encrypt(plain: String, aad: String): String

    @Throws(SecretStorageException::class)
    fun decrypt(stored: String, aad: String): String
}

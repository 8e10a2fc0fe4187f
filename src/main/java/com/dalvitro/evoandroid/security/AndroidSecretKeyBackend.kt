/*
 * Creates and looks up 256-bit AES-GCM keys in the AndroidKeyStore by alias, reloading the store
 * on every call. generate must run for an alias before secretKey can return a key for it.
 */
package com.dalvitro.evoandroid.security

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

/** [SecretKeyBackend] backed by the real AndroidKeyStore. */
internal object AndroidSecretKeyBackend : SecretKeyBackend {
    private const val ANDROID_KEYSTORE = "AndroidKeyStore"

    private fun keyStore(): KeyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }

    override fun containsAlias(alias: String): Boolean = keyStore().containsAlias(alias)

    override fun generate(alias: String) {
        // Requiring randomized encryption makes the Keystore reject caller-chosen IVs when
        // encrypting, so each encryption gets a fresh IV from the provider.
        val spec =
            KeyGenParameterSpec
                .Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true)
                .build()
        KeyGenerator
            .getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
            .apply {
                init(spec)
                generateKey()
            }
    }

    /**
     * The as? cast yields null both for a missing alias and for an entry that is not a secret key.
     */
    override fun secretKey(alias: String): SecretKey? = keyStore().getKey(alias, null) as? SecretKey
}

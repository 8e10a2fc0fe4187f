/*
 * Implements the KeystoreBackend operations against the platform AndroidKeyStore provider, opening
 * a freshly loaded KeyStore for every call instead of caching one. generate creates a P-256
 * signing key pair under an alias, optionally in StrongBox, and the provider keeps it there. The
 * private-key, public-key and KeyInfo lookups read that alias back, and both hardware queries are
 * derived from KeyInfo.
 */
package com.dalvitro.evoandroid.security

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.PublicKey
import java.security.spec.ECGenParameterSpec

/** [KeystoreBackend] over the real AndroidKeyStore. */
internal object AndroidKeystoreBackend : KeystoreBackend {
    /**
     * load(null) must run before any AndroidKeyStore query; this provider takes no input stream or
     * password.
     */
    private fun keyStore(): KeyStore = KeyStore.getInstance(KeystoreDeviceKey.ANDROID_KEYSTORE).apply { load(null) }

    override fun containsAlias(alias: String): Boolean = keyStore().containsAlias(alias)

    override fun deleteEntry(alias: String) {
        keyStore().deleteEntry(alias)
    }

    /**
     * With strongBox true, generation can throw StrongBoxUnavailableException on devices without
     * StrongBox; KeystoreDeviceKey.create catches it and retries without StrongBox.
     */
    override fun generate(alias: String, strongBox: Boolean) {
        val spec =
            KeyGenParameterSpec
                .Builder(alias, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY)
                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setIsStrongBoxBacked(strongBox)
                .build()
        KeyPairGenerator
            .getInstance(KeyProperties.KEY_ALGORITHM_EC, KeystoreDeviceKey.ANDROID_KEYSTORE)
            .apply {
                initialize(spec)
                // The returned pair is discarded; the provider stores it under the alias, where
                // privateKey and publicKey find it later.
                generateKeyPair()
            }
    }

    /**
     * The hard cast means a missing alias throws instead of yielding null.
     */
    override fun privateKey(alias: String): PrivateKey = keyStore().getKey(alias, null) as PrivateKey

    override fun publicKey(alias: String): PublicKey = keyStore().getCertificate(alias).publicKey

    private fun keyInfo(alias: String): KeyInfo =
        KeyFactory
            .getInstance(privateKey(alias).algorithm, KeystoreDeviceKey.ANDROID_KEYSTORE)
            .getKeySpec(privateKey(alias), KeyInfo::class.java)

    /**
     * KeyInfo.securityLevel exists only from API 31, so older devices get null and callers use
     * insideSecureHardware instead.
     */
    override fun securityLevel(alias: String): Int? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) keyInfo(alias).securityLevel else null

    @Suppress("DEPRECATION")
    override fun insideSecureHardware(alias: String): Boolean = keyInfo(alias).isInsideSecureHardware
}

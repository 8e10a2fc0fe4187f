package com.dalvitro.evoandroid.security

import android.os.Build
import android.security.keystore.KeyInfo
import android.security.keystore.StrongBoxUnavailableException
import com.dalvitro.evoandroid.protocol.DeviceKey
import java.security.KeyFactory
import java.security.Signature

/**
 * P-256 device key held in the Android Keystore.
 *
 * Signing happens inside the Keystore with SHA256withECDSA; only the public key is exported.
 */
class KeystoreDeviceKey internal constructor(
    val alias: String,
    private val backend: KeystoreBackend,
) : DeviceKey {
    /**
     * DER-encoded X.509 SubjectPublicKeyInfo, taken from the key's certificate.
     */
    override val publicKeySpki: ByteArray
        get() = backend.publicKey(alias).encoded

    override fun sign(payload: ByteArray): ByteArray {
        val signature = Signature.getInstance("SHA256withECDSA")
        // The key material stays in the Keystore; the provider signs with it and returns a
        // DER-encoded ECDSA signature.
        signature.initSign(backend.privateKey(alias))
        signature.update(payload)
        return signature.sign()
    }

    /** Live [KeyInfo] of the generated key. */
    fun keyInfo(): KeyInfo =
        KeyFactory
            .getInstance(backend.privateKey(alias).algorithm, ANDROID_KEYSTORE)
            .getKeySpec(backend.privateKey(alias), KeyInfo::class.java)

    /**
     * Where the device key really lives, decided by [KeyStoragePolicy]: the live
     * `KeyInfo.securityLevel` on API 31+ or the deprecated `isInsideSecureHardware` below.
     */
    fun storage(): KeyStorage =
        KeyStoragePolicy.of(
            sdkInt = Build.VERSION.SDK_INT,
            securityLevel =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Only the value the policy reads at this API level is fetched; the other
                    // argument is a placeholder it ignores.
                    backend.securityLevel(alias)
                } else {
                    null
                },
            insideSecureHardware =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    false
                } else {
                    backend.insideSecureHardware(alias)
                },
        )

    /** Removes this key from the Keystore. */
    fun delete() = backend.deleteEntry(alias)

    /**
     * Public functions use AndroidKeystoreBackend; the internal overloads take any
     * KeystoreBackend.
     */
    companion object {
        /** The Keystore provider all key operations target. */
        internal const val ANDROID_KEYSTORE = "AndroidKeyStore"

        /** Default alias of the device key. */
        const val DEFAULT_ALIAS = "evo-remote-device-key"

        /** True when a key exists under [alias]. */
        fun exists(alias: String = DEFAULT_ALIAS): Boolean = exists(alias, AndroidKeystoreBackend)

        internal fun exists(
            alias: String,
            backend: KeystoreBackend,
        ): Boolean = backend.containsAlias(alias)

        /**
         * Deletes the key under [alias] if present; other aliases are untouched.
         * Returns whether a key was deleted.
         */
        fun deleteIfExists(alias: String = DEFAULT_ALIAS): Boolean = deleteIfExists(alias, AndroidKeystoreBackend)

        internal fun deleteIfExists(
            alias: String,
            backend: KeystoreBackend,
        ): Boolean {
            // The Keystore is left untouched when alias is absent.
            if (!backend.containsAlias(alias)) return false
            backend.deleteEntry(alias)
            return true
        }

        /**
         * Returns the existing device key or generates a new one under [alias].
         * Prefers StrongBox and falls back when it is unavailable.
         */
        fun getOrCreate(
            alias: String = DEFAULT_ALIAS,
            preferStrongBox: Boolean = true,
        ): KeystoreDeviceKey = getOrCreate(alias, preferStrongBox, AndroidKeystoreBackend)

        internal fun getOrCreate(
            alias: String,
            preferStrongBox: Boolean,
            backend: KeystoreBackend,
        ): KeystoreDeviceKey =
            KeystoreDeviceKey(
                alias = alias,
                backend =
                    backend.apply {
                        // An existing key is reused as it is, even when it was made without
                        // StrongBox or preferStrongBox has changed.
                        if (!containsAlias(alias)) {
                            create(alias, preferStrongBox, backend)
                        }
                    },
            )

        private fun create(
            alias: String,
            preferStrongBox: Boolean,
            backend: KeystoreBackend,
        ) {
            if (preferStrongBox) {
                try {
                    // Only StrongBoxUnavailableException falls through to the non-StrongBox
                    // attempt; any other failure propagates.
                    backend.generate(alias, strongBox = true)
                    return
                } catch (_: StrongBoxUnavailableException) {
                }
            }
            // Reached when StrongBox is not preferred or unavailable; the key may still live in
            // the TEE, which storage() reports.
            backend.generate(alias, strongBox = false)
        }
    }
}

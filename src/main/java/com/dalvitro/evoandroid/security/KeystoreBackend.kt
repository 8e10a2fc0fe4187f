package com.dalvitro.evoandroid.security

import java.security.PrivateKey
import java.security.PublicKey

/** Minimal Keystore surface [KeystoreDeviceKey] uses, so it can be swapped out. */
internal interface KeystoreBackend {
    fun containsAlias(alias: String): Boolean

    fun deleteEntry(alias: String)

    /**
     * With strongBox true this may throw StrongBoxUnavailableException.
     */
    fun generate(alias: String, strongBox: Boolean)

    fun insideSecureHardware(alias: String): Boolean

    fun privateKey(alias: String): PrivateKey

    fun publicKey(alias: String): PublicKey

    /**
     * Null below API 31.
     */
    fun securityLevel(alias: String): Int?
}

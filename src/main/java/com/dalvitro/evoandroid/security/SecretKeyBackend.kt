/*
 * Abstracts a keystore holding secret keys under string aliases: callers check containsAlias, call
 * generate when it is absent, then fetch the key with secretKey. The @Throws lists expose each
 * checked exception for Java callers.
 */
package com.dalvitro.evoandroid.security

import java.security.InvalidAlgorithmParameterException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import javax.crypto.SecretKey

interface SecretKeyBackend {
    @Throws(KeyStoreException::class, NoSuchAlgorithmException::class, CertificateException::class)
    fun containsAlias(alias: String): Boolean

    @Throws(
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        InvalidAlgorithmParameterException::class,
    )
    fun generate(alias: String)

    @Throws(
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        CertificateException::class,
        UnrecoverableKeyException::class,
    )
    /**
     * Can return null, so callers must handle an alias that gives no key.
     */
    fun secretKey(alias: String): SecretKey?
}

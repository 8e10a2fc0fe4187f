// Stand-in for Android's hardware-backed "AndroidKeyStore" JCA provider, which Robolectric lacks.
// Keys live in this process's memory: EC key pairs (kept with a certificate that carries the public
// key) and AES keys, each under the alias its KeyGenParameterSpec names. Signing and encryption run
// in the JDK's own providers on the stored keys. Tests and the start command install it.
package stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

object AndroidKeyStoreStandIn {
    private const val NAME = "AndroidKeyStore"
    private val entries = ConcurrentHashMap<String, Pair<Key, Certificate?>>()

    /** Installs the provider (replacing one a previous class loader installed) with no keys in it. */
    fun install() {
        entries.clear()
        Security.removeProvider(NAME)
        Security.addProvider(StandInProvider())
    }

    private class StandInProvider : Provider(NAME, "1.0", "in-memory stand-in for the Android Keystore") {
        init {
            putService(Engine(this, "KeyStore", NAME) { Store() })
            putService(Engine(this, "KeyPairGenerator", "EC") { EcPairs() })
            putService(Engine(this, "KeyGenerator", "AES") { AesKeys() })
        }
    }

    private class Engine(
        provider: Provider,
        type: String,
        algorithm: String,
        private val create: () -> Any,
    ) : Provider.Service(provider, type, algorithm, "stubs.AndroidKeyStoreStandIn\$$type", null, null) {
        override fun newInstance(constructorParameter: Any?): Any = create()
    }

    /** A certificate that only carries the public key; nothing signs it. */
    private class PublicKeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        /**
         * The encoding is the bare public key rather than a certificate, and verify never throws.
         * The Android Keystore gives the pair a self-signed X.509 certificate instead.
         */
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey) = Unit
        override fun verify(key: PublicKey, sigProvider: String) = Unit
        override fun toString(): String = "PublicKeyCertificate(${key.algorithm})"
        override fun getPublicKey(): PublicKey = key
    }

    private class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.first
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
            entries[alias]?.second?.let { arrayOf(it) }
        override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.second
        /**
         * Every call returns the current time, not the time the entry was made as the Android
         * Keystore does.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (entries.containsKey(alias)) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            entries[alias] = key to chain?.firstOrNull()
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) {
            entries.remove(alias)
        }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = entries.containsKey(alias)
        override fun engineSize(): Int = entries.size
        override fun engineIsKeyEntry(alias: String): Boolean = entries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? =
            entries.entries.firstOrNull { it.value.second == cert }?.key
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    private class EcPairs : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()
        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }
        override fun generateKeyPair(): KeyPair {
            val spec = checkNotNull(spec) { "not initialized" }
            // Any provider: SunEC's own generator fails under Robolectric, whose first provider answers its curve lookup.
            val pair = java.security.KeyPairGenerator.getInstance("EC").apply {
                initialize(spec.algorithmParameterSpec ?: ECGenParameterSpec("secp256r1"))
            }.generateKeyPair()
            // Only the alias and curve in the spec are used. Purposes, digests and
            // user-authentication rules, which the Android Keystore enforces, are ignored. The
            // stored private key is an ordinary JDK key whose encoded bytes can be read, unlike a
            // Keystore key.
            entries[spec.keystoreAlias] = pair.private to PublicKeyCertificate(pair.public)
            return pair
        }
    }

    private class AesKeys : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException()
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }
        override fun engineGenerateKey(): SecretKey {
            val spec = checkNotNull(spec) { "not initialized" }
            val key = javax.crypto.KeyGenerator.getInstance("AES", "SunJCE").apply {
                init(if (spec.keySize > 0) spec.keySize else 256)
            }.generateKey()
            entries[spec.keystoreAlias] = key to null
            return key
        }
    }
}

// Stand-in for the Android Keystore, a device facility that Robolectric lacks: a JCA provider
// named "AndroidKeyStore" with an in-memory KeyStore and an AES KeyGenerator that takes a
// KeyGenParameterSpec and files the key under its alias, as the device does. Runs and tests that
// start the app install it with AndroidKeyStoreStandIn.install(); the app never does.
package app.harp.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object AndroidKeyStoreStandIn {
    const val NAME = "AndroidKeyStore"

    /** The keys of the whole process, like the device's key store. */
    internal val keys = ConcurrentHashMap<String, Pair<SecretKey, Date>>()

    /** Registers the provider once per process. */
    @Synchronized
    fun install() {
        if (Security.getProvider(NAME) == null) Security.addProvider(AndroidKeyStoreProvider())
    }
}

class AndroidKeyStoreProvider : Provider(AndroidKeyStoreStandIn.NAME, "1.0", "In-memory Android Keystore stand-in") {
    init {
        put("KeyStore.${AndroidKeyStoreStandIn.NAME}", InMemoryKeyStoreSpi::class.java.name)
        put("KeyGenerator.AES", AesKeyGeneratorSpi::class.java.name)
    }
}

/**
 * Entries live only in the process-wide map, so every key is gone when the process ends, while the
 * device key store keeps its keys across restarts.
 */
class InMemoryKeyStoreSpi : KeyStoreSpi() {
    private val keys get() = AndroidKeyStoreStandIn.keys

    override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]?.first
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificate(alias: String): Certificate? = null
    override fun engineGetCreationDate(alias: String): Date? = keys[alias]?.second

    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
        keys[alias] = (key as SecretKey) to Date()
    }

    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
        throw UnsupportedOperationException()

    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
    override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
    override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)
    override fun engineSize(): Int = keys.size
    override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)
    override fun engineIsCertificateEntry(alias: String): Boolean = false
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
}

class AesKeyGeneratorSpi : KeyGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null
    private var random: SecureRandom = SecureRandom()

    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
        spec = params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")
        random?.let { this.random = it }
    }

    override fun engineInit(random: SecureRandom?) =
        throw UnsupportedOperationException("KeyGenParameterSpec required")

    override fun engineInit(keysize: Int, random: SecureRandom?) =
        throw UnsupportedOperationException("KeyGenParameterSpec required")

    override fun engineGenerateKey(): SecretKey {
        val spec = checkNotNull(spec) { "not initialized" }
        val size = if (spec.keySize > 0) spec.keySize else 256
        // The key is a plain SecretKeySpec whose getEncoded gives its bytes, and the spec's
        // purposes, block modes and paddings are never enforced. On a device, getEncoded gives
        // null and those limits are checked whenever the key is used.
        val key = SecretKeySpec(ByteArray(size / 8).also(random::nextBytes), "AES")
        AndroidKeyStoreStandIn.keys[spec.keystoreAlias] = key to Date()
        return key
    }
}

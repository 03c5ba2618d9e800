package app.harp.secrets

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64

import app.harp.engine.SecretStore

import java.io.IOException
import java.security.GeneralSecurityException
import java.security.KeyStore
import java.util.Optional
import java.util.concurrent.ConcurrentHashMap

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * A [SecretStore] backed by the Android Keystore.
 *
 * An AES-256 key is generated in `AndroidKeyStore`; secrets are encrypted
 * with it (AES-GCM) and the ciphertext persisted in app-private
 * `SharedPreferences`.
 */
class KeystoreSecretStore(
    context: Context,
    private val keyAlias: String = KEY_ALIAS,
) : SecretStore {
    private val preferences =
        context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    // `ConcurrentHashMap` cannot hold null values, so misses are cached as an
    // empty `Optional` instead of a bare nullable String.
    private val cache = ConcurrentHashMap<String, Optional<String>>()

    @Volatile private var cachedKey: SecretKey? = null

    /** The stored secret, or null when the account has no secret. */
    override fun read(account: String): String? {
        // A cached empty Optional is a remembered miss, so null is returned without reading
        // preferences or the Keystore.
        cache[account]?.let { return it.orElse(null) }
        val encoded = preferences.getString(account, null)
        // A corrupt payload decrypts to null and is cached as a miss, so it is not decrypted again
        // by this instance.
        val decrypted = encoded?.let { decrypt(it) }
        cache[account] = Optional.ofNullable(decrypted)
        return decrypted
    }

    /** Persist [value] under [account], overwriting any existing secret. */
    override fun write(value: String, account: String) {
        val encoded = encrypt(value)
        // commit() is synchronous and reports failure, unlike apply(). The cache changes only
        // after the write succeeds.
        if (!preferences.edit().putString(account, encoded).commit()) {
            throw IOException("failed to persist secret")
        }
        cache[account] = Optional.of(value)
    }

    override fun delete(account: String) {
        // Removing an absent account still commits. The cache then records a miss instead of
        // dropping the entry.
        if (!preferences.edit().remove(account).commit()) {
            throw IOException("failed to delete secret")
        }
        cache[account] = Optional.empty()
    }

    /** Encrypt [value] with a fresh IV, returning `Base64(iv || ciphertext)`. */
    private fun encrypt(value: String): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // No IV is passed, so the cipher picks a fresh one on every call. Reusing an IV with the
        // same GCM key would expose plaintext.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey())
        val ciphertext = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
        // The IV must come first, because decrypt() reads the first GCM_IV_BYTES as the IV. For
        // example, a 5-byte secret gives 12 IV + 5 ciphertext + 16 tag = 33 bytes before Base64.
        return Base64.encodeToString(cipher.iv + ciphertext, Base64.NO_WRAP)
    }

    /** Decrypt a `Base64(iv || ciphertext)` payload, or null when it is corrupt. */
    private fun decrypt(encoded: String): String? =
        try {
            val combined = Base64.decode(encoded, Base64.NO_WRAP)
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // A payload shorter than 12 bytes makes this spec throw IllegalArgumentException,
            // which is caught below.
            val spec = GCMParameterSpec(GCM_TAG_BITS, combined, 0, GCM_IV_BYTES)
            cipher.init(Cipher.DECRYPT_MODE, secretKey(), spec)
            String(cipher.doFinal(combined, GCM_IV_BYTES, combined.size - GCM_IV_BYTES), Charsets.UTF_8)
        } catch (error: GeneralSecurityException) {
            // A rotated or corrupt key means the stored secret is unrecoverable.
            null
        } catch (error: IllegalArgumentException) {
            // A malformed Base64 payload is also an unrecoverable secret,
            // not a crash to propagate.
            null
        }

    /** The Keystore key for [keyAlias], generating it on first use. */
    // Synchronized so two threads can never each see no cached key, ask the
    // Keystore for the same alias, and one clobber the other's freshly
    // generated key.
    private fun secretKey(): SecretKey =
        cachedKey ?: synchronized(KEY_LOCK) {
            cachedKey ?: run {
                // The AndroidKeyStore instance must be loaded before getKey can be called.
                val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
                (keyStore.getKey(keyAlias, null) as? SecretKey) ?: run {
                    // A key is generated only when none exists under the alias. Reusing the
                    // existing key keeps earlier ciphertext readable.
                    val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
                    // GCM with no padding must match TRANSFORMATION, or encrypt and decrypt fail
                    // with this key.
                    generator.init(
                        KeyGenParameterSpec.Builder(keyAlias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                            .setKeySize(KEY_SIZE_BITS)
                            .build(),
                    )
                    generator.generateKey()
                }
            }.also { cachedKey = it }
        }

    companion object {
        // Shared by every instance in the process; see `secretKey()`.
        private val KEY_LOCK = Any()

        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val KEY_SIZE_BITS = 256
        /**
         * Stored payloads depend on these sizes. Changing them makes existing secrets decrypt to
         * null.
         */
        private const val GCM_IV_BYTES = 12
        private const val GCM_TAG_BITS = 128

        const val PREFERENCES_NAME = "app.harp.secrets"
        /**
         * Changing the alias or the preferences name orphans existing keys or ciphertext, so reads
         * return null.
         */
        const val KEY_ALIAS = "harp.secrets"
    }
}

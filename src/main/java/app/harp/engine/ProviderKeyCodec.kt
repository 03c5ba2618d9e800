package app.harp.engine

import app.harp.domain.domainJson
import app.harp.providerkit.ProviderKey
import kotlinx.serialization.builtins.ListSerializer

/**
 * JSON codec for the provider-key store.
 */
internal object ProviderKeyCodec {
    private val serializer = ListSerializer(ProviderKey.serializer())

    fun decode(encoded: String?): List<ProviderKey> {
        // A null value (nothing stored) reads the same as a corrupt blob: an empty list.
        if (encoded == null) return emptyList()
        // A corrupt blob reads as "no keys saved".
        return try {
            domainJson.decodeFromString(serializer, encoded)
        } catch (e: IllegalArgumentException) {
            emptyList()
        }
    }

    fun encode(keys: List<ProviderKey>): String =
        domainJson.encodeToString(serializer, keys)
}

package app.harp.domain

import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Where an item came from: produced natively or imported from another source. */
@Serializable
sealed interface Provenance {
    /**
     * The "native" serial name is the type tag written into encoded data, so changing it stops
     * previously stored items from decoding.
     */
    @Serializable
    @SerialName("native")
    data class Native(
        /** Provider that produced this item. */
        val provider: ProviderID,
        /** Model/runtime that produced this item. */
        val model: String,
    ) : Provenance

    /**
     * originalID and model default to null, so encoded items that omit them still decode.
     */
    @Serializable
    @SerialName("imported")
    data class Imported(
        val source: ImportSource,
        @Serializable(with = InstantIso8601Serializer::class) val importedAt: Instant,
        val originalID: String? = null,
        val model: String? = null,
    ) : Provenance

    /** True for imported items, false for native ones. */
    val isImported: Boolean
        get() = when (this) {
            is Imported -> true
            is Native -> false
        }
}

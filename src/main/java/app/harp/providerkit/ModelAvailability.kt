/*
 * Closed set of three availability states, serialized polymorphically with each serial name as its
 * tag.
 */
package app.harp.providerkit

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Persisted per-model availability facts — "untested" is not a failure. */
@Serializable
public sealed interface ModelAvailability {
    /**
     * Stored data holds these serial names, so renaming the Kotlin types keeps old records
     * decodable.
     */
    @Serializable
    @SerialName("untested")
    public data object Untested : ModelAvailability

    @Serializable
    @SerialName("verified")
    public data class Verified(
        val at: Long,
    ) : ModelAvailability

    @Serializable
    @SerialName("failed")
    public data class Failed(
        val message: String,
    ) : ModelAvailability
}

package app.harp.providerkit

import app.harp.domain.compactJson
import app.harp.domain.domainJson
import app.harp.domain.get
import app.harp.domain.parseJson
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonArray

/**
 * Persisted grounding state for one surface, stored as JSON.
 * Only [groundings] is persisted.
 */
@Serializable
public data class GroundingSnapshot(
    val groundings: List<Grounding> = emptyList(),
) {
    /** Canonical UTF-8 JSON bytes for storage and equality. */
    public fun encoded(): ByteArray = domainJson.encodeToJsonElement(serializer(), this).compactJson().toByteArray(Charsets.UTF_8)

    public companion object {
        /**
         * Decodes stored grounding, returning null for any null, malformed, or missing-`groundings`
         * payload.
         */
        public fun decode(data: ByteArray?): GroundingSnapshot? {
            if (data == null) return null
            return try {
                val root = parseJson(data)
                // Required check: the constructor default would otherwise turn a payload that
                // lacks `groundings` or has it as null into an empty snapshot instead of null.
                if (root["groundings"] !is JsonArray) return null
                domainJson.decodeFromString(serializer(), data.toString(Charsets.UTF_8))
            } catch (_: SerializationException) {
                null
            }
        }
    }
}

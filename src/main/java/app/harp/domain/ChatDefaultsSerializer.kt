package app.harp.domain

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Serializer for [ChatDefaults] that goes through a surrogate whose fields are
 * all optional, so missing or null fields fall back to defaults on decode.
 *
 *  - A missing `thinkingEffort` is derived from the legacy `thinking` flag
 *    (`true` maps to [ThinkingEffort.HIGH], anything else to [ThinkingEffort.OFF]).
 *  - `providerId` is left out when it is `ProviderID.deepseek`, and a missing
 *    `providerId` is read back as `ProviderID.deepseek`.
 */
internal object ChatDefaultsSerializer : KSerializer<ChatDefaults> {

    @Serializable
    private data class Surrogate(
        val model: String? = null,
        val thinkingEffort: ThinkingEffort? = null,
        val thinking: Boolean? = null,
        val webSearch: Boolean? = null,
        val contextLength: ContextLength? = null,
        val providerId: String? = null,
    )

    private val surrogateSerializer = Surrogate.serializer()
    /**
     * The descriptor is the surrogate's, so the declared shape matches exactly what serialize
     * writes and deserialize reads.
     */
    override val descriptor: SerialDescriptor = surrogateSerializer.descriptor

    override fun serialize(encoder: Encoder, value: ChatDefaults) {
        // The legacy thinking flag is derived from the same effort, so the two written fields
        // always agree.
        encoder.encodeSerializableValue(
            surrogateSerializer,
            Surrogate(
                model = value.model,
                thinkingEffort = value.thinkingEffort,
                thinking = value.thinkingEffort.isEnabled,
                webSearch = value.webSearch,
                contextLength = value.contextLength,
                providerId = value.providerId.takeIf { it != ProviderID.deepseek }?.rawValue,
            ),
        )
    }

    override fun deserialize(decoder: Decoder): ChatDefaults {
        val s = decoder.decodeSerializableValue(surrogateSerializer)
        // An explicit thinkingEffort always wins over the legacy flag. For example, effort LOW
        // with thinking false decodes as LOW, and thinking is consulted only when effort is
        // absent.
        val effort = s.thinkingEffort
            ?: if (s.thinking == true) ThinkingEffort.HIGH else ThinkingEffort.OFF
        // An empty object decodes to these defaults.
        return ChatDefaults(
            model = s.model ?: "deepseek-flash",
            thinkingEffort = effort,
            webSearch = s.webSearch ?: false,
            contextLength = s.contextLength ?: ContextLength.FULL,
            providerId = s.providerId?.let { ProviderID(it) } ?: ProviderID.deepseek,
        )
    }
}

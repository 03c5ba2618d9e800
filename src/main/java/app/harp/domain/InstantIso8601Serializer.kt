/*
 * Converts an Instant to and from its ISO-8601 string, declared to kotlinx.serialization as a
 * string primitive.
 */
package app.harp.domain

import java.time.Instant
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Serialises [Instant] as an ISO-8601 timestamp string in UTC form (e.g. `"2026-06-20T10:15:30Z"`).
 */
object InstantIso8601Serializer : KSerializer<Instant> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("app.harp.domain.Instant", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: Instant) {
        encoder.encodeString(value.toString())
    }

    /**
     * Instant.parse throws DateTimeParseException for text that is not an ISO-8601 instant, so
     * decoding fails.
     */
    override fun deserialize(decoder: Decoder): Instant = Instant.parse(decoder.decodeString())
}

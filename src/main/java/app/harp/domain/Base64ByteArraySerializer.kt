/*
 * Stores byte arrays as standard Base64 strings, so serial formats carry binary data as one string
 * value and decode it back on read.
 */
package app.harp.domain

import java.util.Base64
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Hand-written [KSerializer] that maps a `ByteArray` to/from a
 * base64-encoded string.
 */
internal object Base64ByteArraySerializer : KSerializer<ByteArray> {
    /**
     * The STRING kind makes formats treat the value as a plain string.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("app.harp.domain.Base64ByteArray", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: ByteArray) {
        encoder.encodeString(Base64.getEncoder().encodeToString(value))
    }

    /**
     * Input that is not valid Base64 makes the decoder throw IllegalArgumentException, which
     * reaches the caller.
     */
    override fun deserialize(decoder: Decoder): ByteArray =
        Base64.getDecoder().decode(decoder.decodeString())
}

/*
 * Gives the versions map a serializer by forwarding every call to one map serializer. Reusing that
 * serializer's descriptor keeps the declared schema identical to what is actually written.
 */
package app.harp.domain

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object ProviderArtifactsSerializer : KSerializer<Map<String, ByteArray>> {
    /**
     * Keys are written as plain strings, and each value goes through Base64ByteArraySerializer.
     * Changing this delegate changes the stored format of every saved history.
     */
    private val delegate = MapSerializer(String.serializer(), Base64ByteArraySerializer)
    override val descriptor: SerialDescriptor = delegate.descriptor
    override fun serialize(encoder: Encoder, value: Map<String, ByteArray>) = delegate.serialize(encoder, value)
    override fun deserialize(decoder: Decoder): Map<String, ByteArray> = delegate.deserialize(decoder)
}

package app.harp.deepseek

import app.harp.domain.compactJson
import app.harp.domain.domainJson
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable

/** The DeepSeek state of a user turn: the latest reminder sent with it, persisted as one artifact. */
@Serializable
data class DeepSeekUserArtifacts(
    // No default: bytes without this key (another kind of snapshot) must not decode.
    val latestReminder: String,
) {
    fun encoded(): ByteArray = domainJson.encodeToJsonElement(serializer(), this).compactJson()
        .toByteArray(Charsets.UTF_8)

    companion object {
        fun decode(data: ByteArray?): DeepSeekUserArtifacts? {
            if (data == null) return null
            return try {
                domainJson.decodeFromString(serializer(), String(data, Charsets.UTF_8))
            } catch (e: SerializationException) {
                null
            }
        }
    }
}

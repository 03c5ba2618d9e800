package app.harp.deepseek

import app.harp.domain.compactJson
import app.harp.domain.domainJson
import app.harp.domain.get
import app.harp.domain.string
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The opaque DeepSeek replay state, persisted as one artifact. */
@Serializable
data class DeepSeekArtifacts(
    val replayBlocks: List<JsonElement> = emptyList(),
    val thinkingBlocks: List<JsonElement> = emptyList(),
    val hasServerTools: Boolean = false,
) {
    /**
     * Decode reads UTF-8 with the same domainJson, so these bytes round-trip.
     */
    fun encoded(): ByteArray = domainJson.encodeToJsonElement(serializer(), this).compactJson()
        .toByteArray(Charsets.UTF_8)

    /**
     * Keeps the non-text replay blocks, replaces the text blocks with a single block holding
     * [text] (or none when it is empty), and clears the thinking blocks.
     */
    fun replacingText(text: String): DeepSeekArtifacts = copy(
        replayBlocks = replayBlocks.filter { block ->
            block["type"]?.string != "text"
        } + if (text.isEmpty()) {
            // Empty text removes all text blocks rather than storing an empty one.
            emptyList()
        } else {
            // Appended after the kept blocks, so the text block always ends up last.
            listOf(buildJsonObject {
                put("type", "text")
                put("text", text)
            })
        },
        thinkingBlocks = emptyList(),
    )

    companion object {
        fun decode(data: ByteArray?): DeepSeekArtifacts? {
            if (data == null) return null
            // Malformed or mismatched bytes return null like missing data; only
            // SerializationException is caught.
            return try {
                domainJson.decodeFromString(serializer(), String(data, Charsets.UTF_8))
            } catch (e: SerializationException) {
                null
            }
        }
    }
}

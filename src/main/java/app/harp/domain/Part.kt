package app.harp.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A single part of a message's content, serialized polymorphically by its type tag.
 */
@Serializable
sealed interface Part {
    /**
     * Plain text carried by this part, or null when the part contributes none.
     */
    val plainText: String?
        get() = null

    /**
     * Citations default to empty, so input without that field still decodes.
     */
    @Serializable
    @SerialName("text")
    data class Text(
        val text: String,
        val citations: List<Citation> = emptyList(),
    ) : Part {
        /**
         * Only this subtype overrides plainText, so thinking, template and other parts yield null
         * here even when they hold text; citations are left out.
         */
        override val plainText: String get() = text
    }

    /**
     * A reference to a file, identified by its `localFileID`, with its name, MIME type
     * and optional size in bytes.
     */
    @Serializable
    @SerialName("attachment")
    data class Attachment(
        val localFileID: String,
        val name: String,
        val mime: String,
        val byteCount: Int? = null,
    ) : Part

    /**
     * Its text is not reported as plainText, and durationSeconds may be absent when decoding.
     */
    @Serializable
    @SerialName("thinking")
    data class Thinking(
        val text: String,
        val durationSeconds: Double? = null,
    ) : Part

    @Serializable
    @SerialName("readLink")
    data class ReadLink(
        val url: String,
        val title: String? = null,
    ) : Part

    @Serializable
    @SerialName("search")
    data class Search(
        val queries: List<String>,
        val results: List<SearchResult>,
    ) : Part

    @Serializable
    @SerialName("template")
    data class Template(
        val kind: TemplateKind,
        val text: String,
    ) : Part

    /**
     * Fallback for a part type this model doesn't know, keeping its type tag and raw content.
     */
    @Serializable
    @SerialName("unknown")
    data class Unknown(
        val type: String,
        val raw: String,
    ) : Part
}

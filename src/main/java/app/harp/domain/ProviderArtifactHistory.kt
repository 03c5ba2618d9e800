/*
 * Turns a reply's provider artifacts into stored bytes and back. encoded() writes a fixed UTF-8
 * header line followed by JSON. decode() recognises that header and strips it before parsing, and
 * it falls back to legacy raw bytes when the header is absent.
 */
package app.harp.domain

import kotlinx.serialization.Serializable

/** 回复的供应商产物：当前产物与按 key 保存的各版本产物。存储时带版本前缀；无前缀的旧数据整体视为 [current]。 */
@Serializable
data class ProviderArtifactHistory(
    @Serializable(with = Base64ByteArraySerializer::class) val current: ByteArray?,
    @Serializable(with = ProviderArtifactsSerializer::class) val versions: Map<String, ByteArray> = emptyMap(),
) {
    /**
     * The header is prepended as raw bytes and is not part of the JSON, so encoded() and decode()
     * must keep using the same prefix.
     */
    fun encoded(): ByteArray = prefix + domainJson.encodeToString(serializer(), this).toByteArray(Charsets.UTF_8)

    companion object {
        private val prefix = "harp.reply-artifacts.v1\n".toByteArray(Charsets.UTF_8)

        // Every prefix byte must match. A blob shorter than the header, or one that differs
        // anywhere in it, is wrapped whole as current with no versions.
        fun decode(stored: ByteArray): ProviderArtifactHistory =
            if (stored.size >= prefix.size && prefix.indices.all { stored[it] == prefix[it] })
                // After the header is dropped, the remaining bytes are read as UTF-8 JSON.
                domainJson.decodeFromString(serializer(), stored.copyOfRange(prefix.size, stored.size).decodeToString())
            else ProviderArtifactHistory(stored)
    }
}

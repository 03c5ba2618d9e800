@file:JvmName("CompatStreamInterpreterKt")

package app.harp.openaicompat

import app.harp.domain.parseJson

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonElement

/** Parses an SSE event body as JSON, or null if it is not valid JSON. */
internal fun parseEvent(data: String): JsonElement? = try {
    parseJson(data)
} catch (_: SerializationException) {
    // Malformed bodies do not fail the stream; callers treat null as nothing to emit.
    null
}

@file:JvmName("OpenAIChatProtocolKt")

package app.harp.openaicompat

import kotlinx.serialization.json.JsonObject

/** Top-level extra_body keys override same-named generated fields. */
internal fun mergeExtra(body: JsonObject, extra: JsonObject?): JsonObject =
    if (extra == null) body else JsonObject(body + extra)

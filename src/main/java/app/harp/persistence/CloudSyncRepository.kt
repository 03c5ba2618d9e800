package app.harp.persistence

import app.harp.domain.domainJson
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * A null value counts as missing here.
 */
internal fun JsonObject.required(key: String): String =
    optional(key) ?: throw SerializationException("Missing sync field $key")

internal fun JsonObject.optional(key: String): String? =
    when (val value = this[key]) {
        // An absent key and an explicit JSON null both read as null; numbers, booleans, arrays and
        // objects throw.
        null, JsonNull -> null
        else -> if (value is JsonPrimitive && value.isString) {
            value.content
        } else {
            throw SerializationException("Invalid sync field $key")
        }
    }

/**
 * Only an absent key throws here; an explicit JSON null is handed to the serializer.
 */
internal fun <T> JsonObject.decode(key: String, serializer: KSerializer<T>): T =
    domainJson.decodeFromJsonElement(
        serializer,
        this[key] ?: throw SerializationException("Missing sync field $key"),
    )

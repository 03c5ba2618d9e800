package app.harp.domain

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlin.math.abs
import kotlin.math.floor

// Shared JSON handling for the Harp domain layer: one configuration for
// every serializable domain type, plus helpers for working with
// `JsonElement` values directly.

/** Shared `Json` configuration for the domain layer. */
@OptIn(ExperimentalSerializationApi::class)
val domainJson: Json = Json {
    // Unknown keys are tolerated when decoding.
    ignoreUnknownKeys = true
    // Default values are always encoded.
    encodeDefaults = true
    // Null fields are left out of the output.
    explicitNulls = false
    // Polymorphic types carry their subtype name in a "case" field, so no subclass property may
    // itself be serialized as "case".
    classDiscriminator = "case"
}

/** Parse JSON text into a [JsonElement]. */
fun parseJson(text: String): JsonElement = domainJson.parseToJsonElement(text)

/** Parse JSON bytes into a [JsonElement]. */
fun parseJson(bytes: ByteArray): JsonElement =
    domainJson.parseToJsonElement(bytes.decodeToString())

/**
 * Serialize a [JsonElement] to a **canonical** JSON string: object keys
 * sorted tree-wide, no insignificant whitespace, numbers normalised.
 * Array order is preserved.
 */
fun JsonElement.compactJson(): String =
    domainJson.encodeToString(JsonElement.serializer(), canonicalJson(this))

/** Largest magnitude below which integral doubles are rendered as integers (2^53). */
private const val MAX_EXACT_INTEGER: Double = (1L shl 53).toDouble()

/**
 * Rewrite a [JsonElement] tree with object keys sorted tree-wide and every
 * JSON number canonicalised (see [canonicalPrimitive]). Array order is
 * preserved.
 */
private fun canonicalJson(element: JsonElement): JsonElement = when (element) {
    // JsonNull is itself a JsonPrimitive, so this branch must stay above the primitive branch to
    // keep null out of number handling.
    JsonNull -> JsonNull
    is JsonObject -> JsonObject(
        element.entries
            .sortedBy { it.key }
            .associate { (key, value) -> key to canonicalJson(value) },
    )
    is JsonArray -> JsonArray(element.map { canonicalJson(it) })
    is JsonPrimitive -> canonicalPrimitive(element)
}

/**
 * Re-render a number [JsonPrimitive]: integral, finite values below 2^53
 * become integer literals, other finite numbers are re-encoded as doubles.
 * Strings, non-numbers and non-finite values pass through untouched.
 */
private fun canonicalPrimitive(primitive: JsonPrimitive): JsonPrimitive {
    // Quoted values such as "42" stay strings; only unquoted literals are re-rendered.
    if (primitive.isString) return primitive
    val raw = primitive.content
    // Booleans fail to parse as numbers and pass through unchanged.
    val value = raw.toDoubleOrNull() ?: return primitive
    // Unquoted NaN or Infinity would parse here; they are returned as written rather than
    // re-encoded.
    if (!value.isFinite()) return primitive
    // For example, 3.0 and 1e3 become 3 and 1000, and -0.0 becomes 0. Any integer of 2^53 or more
    // is read through a double, so it stays a double and may lose digits.
    return if (value == floor(value) && abs(value) < MAX_EXACT_INTEGER) {
        JsonPrimitive(value.toLong())
    } else {
        // For example, 1.50 becomes 1.5.
        JsonPrimitive(value)
    }
}

// MARK: - Dynamic JsonElement helpers

/** Object member by key, or null. */
operator fun JsonElement.get(key: String): JsonElement? = (this as? JsonObject)?.get(key)

/** Array element by position, or null. */
operator fun JsonElement.get(index: Int): JsonElement? = (this as? JsonArray)?.getOrNull(index)

/** String payload, or null. */
val JsonElement.string: String?
    get() = (this as? JsonPrimitive)?.takeIf { it.isString }?.content

/** Numeric payload, or null. */
val JsonElement.double: Double?
    get() = (this as? JsonPrimitive)?.takeUnless { it.isString }?.content?.toDoubleOrNull()

/** Numeric payload truncated to Int, or null. */
val JsonElement.int: Int?
    get() = double?.toInt()

/** Boolean payload, or null. */
val JsonElement.bool: Boolean?
    get() = (this as? JsonPrimitive)?.takeUnless { it.isString }?.content?.toBooleanStrictOrNull()

/** Array payload, or null. */
val JsonElement.array: List<JsonElement>?
    get() = this as? JsonArray

/** Object payload, or null. */
val JsonElement.obj: Map<String, JsonElement>?
    get() = this as? JsonObject

/** True when this element is JSON null. */
val JsonElement.isNull: Boolean
    get() = this is JsonNull

package app.harp.enginecore

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/**
 * Only JSON strings pass; numbers, booleans, JsonNull and non-primitives give null.
 */
internal fun JsonElement.text(): String? = (this as? JsonPrimitive)
    ?.takeIf { it.isString }
    ?.content

/**
 * A numeric primitive is accepted; a quoted scalar is not.
 */
internal fun JsonElement.positiveLong(): Long? =
    (this as? JsonPrimitive)
        ?.takeUnless { it.isString }
        ?.content
        ?.toLongOrNull()
        ?.takeIf { it > 0 }

/**
 * Values above Int.MAX_VALUE give null instead of wrapping, e.g. 3000000000 gives null; fractions
 * like 1.5 also give null.
 */
internal fun JsonElement.positiveInt(): Int? = positiveLong()?.takeIf { it <= Int.MAX_VALUE }?.toInt()

/** Like [positiveLong], but zero is allowed. */
internal fun JsonElement.nonNegativeLong(): Long? =
    (this as? JsonPrimitive)
        ?.takeUnless { it.isString }
        ?.content
        ?.toLongOrNull()
        ?.takeIf { it >= 0 }

internal fun JsonElement.nonNegativeInt(): Int? = nonNegativeLong()?.takeIf { it <= Int.MAX_VALUE }?.toInt()

/*
 * Extracts typed values from JSON primitives and returns null for anything else. Strings come only
 * from quoted primitives, and numbers only from unquoted ones that pass the sign and range checks.
 */
package app.harp.enginecore

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

internal val JsonElement.text: String? get() = (this as? JsonPrimitive)
    ?.takeIf { it.isString }
    ?.content

/**
 * A numeric primitive is accepted; a quoted scalar is not.
 */
internal val JsonElement.positiveLong: Long? get() =
    (this as? JsonPrimitive)
        ?.takeUnless { it.isString }
        ?.content
        ?.toLongOrNull()
        ?.takeIf { it > 0 }

/**
 * Values above Int.MAX_VALUE become null rather than wrapping; for example 3000000000 yields null.
 */
internal val JsonElement.positiveInt: Int? get() = positiveLong?.takeIf { it <= Int.MAX_VALUE }?.toInt()

/** Like [positiveLong], but zero is allowed. */
internal val JsonElement.nonNegativeLong: Long? get() =
    (this as? JsonPrimitive)
        ?.takeUnless { it.isString }
        ?.content
        ?.toLongOrNull()
        ?.takeIf { it >= 0 }

internal val JsonElement.nonNegativeInt: Int? get() = nonNegativeLong?.takeIf { it <= Int.MAX_VALUE }?.toInt()

/*
 * Character tests and string helpers for Unicode whitespace. isSwiftWhitespace covers both
 * horizontal and line-breaking characters, while isSwiftSpace covers only the horizontal ones. The
 * Foundation variants add U+200B zero-width space to each set. Trimming and the blank check use
 * the Foundation sets, while splitting uses the narrower set without U+200B.
 */
package app.harp.domain

/** Unicode whitespace, including line and paragraph separators and U+0085. */
internal fun Char.isSwiftWhitespace(): Boolean =
    this == '\t' || this == '\n' ||
        this == '\u000B' || this == '\u000C' || this == '\r' ||
        this == ' ' || this == '\u0085' || this == '\u00A0' ||
        this == '\u1680' || this == '\u2028' || this == '\u2029' ||
        this == '\u202F' || this == '\u205F' || this == '\u3000' ||
        this in '\u2000'..'\u200A'

internal fun Char.isFoundationWhitespace(): Boolean =
    this == '\u200B' || isSwiftWhitespace()

/**
 * True for the empty string, since all() holds vacuously.
 */
internal fun String.isSwiftBlank(): Boolean = all(Char::isFoundationWhitespace)

internal fun String.trimSwift(): String {
    var start = 0
    var end = length - 1
    // On an empty or all-whitespace string, start passes end, and substring(start, start) yields
    // an empty string.
    while (start <= end && this[start].isFoundationWhitespace()) start++
    while (end >= start && this[end].isFoundationWhitespace()) end--
    return substring(start, end + 1)
}

/** The horizontal subset of [isSwiftWhitespace]. */
internal fun Char.isSwiftSpace(): Boolean =
    this == '\t' || this == ' ' || this == '\u00A0' ||
        this == '\u1680' || this == '\u202F' || this == '\u205F' ||
        this == '\u3000' || this in '\u2000'..'\u200A'

internal fun Char.isFoundationSpace(): Boolean =
    this == '\u200B' || isSwiftSpace()

internal fun String.trimSwiftSpaces(): String {
    var start = 0
    var end = length - 1
    while (start <= end && this[start].isFoundationSpace()) start++
    while (end >= start && this[end].isFoundationSpace()) end--
    return substring(start, end + 1)
}

/**
 * Runs of whitespace add no empty pieces: " a  b " gives [a, b].
 */
internal fun String.splitSwiftWhitespace(): List<String> = buildList {
    var start = 0
    for (i in indices) {
        if (!this@splitSwiftWhitespace[i].isSwiftWhitespace()) continue
        if (i > start) add(substring(start, i))
        start = i + 1
    }
    if (start < length) add(substring(start))
}

/*
 * Resolves shared type styles: heading maps level 1 to title and 2 to markdownHeading2, and any
 * other level, including 0 or negatives, to headline.
 */
package app.harp.designsystem

/**
 * Shared type scale lookups.
 */
object TypeScale {

    /** A markdown heading level -> its heading style. */
    fun heading(level: Int): Tokens.TypeStyle = when (level) {
        1 -> Tokens.Font.title
        2 -> Tokens.Font.markdownHeading2
        else -> Tokens.Font.headline
    }
}

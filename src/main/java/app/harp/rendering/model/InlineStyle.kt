package app.harp.rendering.model

/**
 * Inline style as a compact bit-set.
 */
@JvmInline
value class InlineStyle(val rawValue: Int) {
    operator fun plus(other: InlineStyle) = InlineStyle(rawValue or other.rawValue)
    /**
     * True only when every bit of style is set, so has(None) is always true.
     */
    fun has(style: InlineStyle) = rawValue and style.rawValue == style.rawValue
    /**
     * True when no bit is shared. For example, Bold+Italic (3) and Code (4) are disjoint.
     */
    fun isDisjoint(other: InlineStyle) = rawValue and other.rawValue == 0

    companion object {
        val None = InlineStyle(0)
        val Bold = InlineStyle(1 shl 0)
        val Italic = InlineStyle(1 shl 1)
        val Code = InlineStyle(1 shl 2)
        val Strike = InlineStyle(1 shl 3)
        val Link = InlineStyle(1 shl 4)
        val Citation = InlineStyle(1 shl 5)
        val Math = InlineStyle(1 shl 6)
    }
}

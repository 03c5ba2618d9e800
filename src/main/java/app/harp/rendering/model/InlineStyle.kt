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
     * True when no bit is shared. For example, bold+italic (3) and code (4) are disjoint.
     */
    fun isDisjoint(other: InlineStyle) = rawValue and other.rawValue == 0

    companion object {
        val None = InlineStyle(0)
        val bold = InlineStyle(1 shl 0)
        val italic = InlineStyle(1 shl 1)
        val code = InlineStyle(1 shl 2)
        val strike = InlineStyle(1 shl 3)
        val link = InlineStyle(1 shl 4)
        val citation = InlineStyle(1 shl 5)
        val math = InlineStyle(1 shl 6)
    }
}

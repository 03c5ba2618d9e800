package app.harp.rendering.model

/**
 * One highlighted span from [start] to [end] with its token [kind].
 */
data class HighlightToken(val start: Int, val end: Int, val kind: TokenKind)

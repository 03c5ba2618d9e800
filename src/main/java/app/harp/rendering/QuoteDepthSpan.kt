package app.harp.rendering

/**
 * Marks a blockquote run with its nesting `depth`, so [RichTextView] can draw
 * one quote bar per level.
 */
class QuoteDepthSpan(val depth: Int)

package app.harp.rendering.model

/**
 * A run of text with its inline style and an optional link target in [url].
 */
data class InlineRun(
    val text: String,
    val style: InlineStyle = InlineStyle.None,
    val url: String? = null,
)

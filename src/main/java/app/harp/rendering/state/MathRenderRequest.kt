package app.harp.rendering.state

// A single formula submitted for rendering.
data class MathRenderRequest(
    val id: Long,
    val latex: String,
    val fontSizePx: Float,
    val color: Int,
    val display: Boolean
)

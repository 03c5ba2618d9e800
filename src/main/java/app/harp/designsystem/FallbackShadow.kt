package app.harp.designsystem

/** The fallback shadow parameters: opacity, blur, vertical offset and color. */
internal data class FallbackShadow(
    val opacity: Float,
    val blurDp: Float,
    /** Vertical offset of the shadow outline, in dp. */
    val offsetYDp: Float,
    val color: Int,
)

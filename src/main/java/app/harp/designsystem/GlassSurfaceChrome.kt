package app.harp.designsystem

/**
 * The chrome a glass surface needs on Android. ([EDGE_BLUR_MIN_SDK] is the
 * floor for a real platform blur.)
 */
internal data class GlassSurfaceChrome(
    val fill: Tokens.SemanticColor,
    val border: Tokens.SemanticColor,
    val borderWidthDp: Float,
    val drawsFallbackShadow: Boolean,
    val blursBackdrop: Boolean,
)

package app.harp.designsystem

import kotlin.math.min
import kotlin.math.roundToInt

/** Minimum API level at which a real platform blur exists (API 31). */
internal const val EDGE_BLUR_MIN_SDK: Int = 31

/**
 * Picks the edge-blur treatment for a device SDK. API 31+ uses
 * [EdgeBlurTreatment.RenderEffect]; older devices use a translucent scrim.
 */
internal fun edgeBlurTreatment(sdkInt: Int): EdgeBlurTreatment =
    if (sdkInt >= EDGE_BLUR_MIN_SDK) EdgeBlurTreatment.RenderEffect else EdgeBlurTreatment.TranslucentScrim

/**
 * The surface color a degraded build fades content out onto.
 */
internal fun edgeBlurFallbackColor(): Tokens.SemanticColor = Tokens.Color.bgPrimary

/**
 * The stops of the edge mask: opaque on one side, fading to clear toward
 * the opposite edge. The top holds opaque up to 0.45; the bottom reaches
 * opaque at 0.55.
 */
internal fun edgeMaskStops(edge: BlurEdge): List<MaskStop> = when (edge) {
    // Locations ascend from 0 to 1 in both lists, as the gradient expects.
    BlurEdge.Top -> listOf(
        MaskStop(0f, 1f),
        MaskStop(0.45f, 1f),
        MaskStop(1f, 0f),
    )
    BlurEdge.Bottom -> listOf(
        MaskStop(0f, 0f),
        MaskStop(0.55f, 1f),
        MaskStop(1f, 1f),
    )
}

/**
 * The scrim stops for pre-API-31: clear at the faded edge (location 1 for
 * [BlurEdge.Top], 0 for [BlurEdge.Bottom]), ramping to [alpha] over
 * [fadeLengthPx] and holding [alpha] across the rest of [heightPx].
 */
internal fun edgeScrimStops(
    heightPx: Float,
    fadeLengthPx: Float,
    alpha: Float,
    edge: BlurEdge = BlurEdge.Bottom,
): List<MaskStop> {
    // Example: height 200, fade 50 gives 0.25. A fade longer than the height clamps to 1. A zero
    // or negative height gives 0, which avoids dividing by zero and makes the fade a hard edge.
    val fadeFraction = if (heightPx > 0f) min(1f, fadeLengthPx / heightPx) else 0f
    return when (edge) {
        // Top mirrors Bottom. With a fraction of 0.25, alpha holds up to 0.75 and is clear at 1.
        BlurEdge.Top -> listOf(
            MaskStop(0f, alpha),
            MaskStop(1f - fadeFraction, alpha),
            MaskStop(1f, 0f),
        )
        BlurEdge.Bottom -> listOf(
            MaskStop(0f, 0f),
            MaskStop(fadeFraction, alpha),
            MaskStop(1f, alpha),
        )
    }
}

/**
 * Resolves [stops] to ARGB colors — the RGB of [color] at each stop's
 * alpha — paired with the stop locations.
 */
internal fun maskGradientArgb(stops: List<MaskStop>, color: Int): Pair<IntArray, FloatArray> {
    // Any alpha already in color is dropped; each stop's alpha replaces it.
    val interior = color and 0x00FFFFFF
    // The infix shl and or share precedence and apply left to right, giving (a shl 24) or
    // interior. Example: alpha 0.5 gives 127.5, which rounds to 128 (0x80). Alpha is expected in
    // 0..1 so the result fits the top byte.
    val colors = stops.map { (it.alpha * 255f).roundToInt() shl 24 or interior }.toIntArray()
    val locations = stops.map { it.location }.toFloatArray()
    return colors to locations
}

/**
 * Both arrays hold one entry per stop, in stop order.
 */
internal fun edgeBlurGradientArgb(edge: BlurEdge, color: Int): Pair<IntArray, FloatArray> =
    maskGradientArgb(edgeMaskStops(edge), color)

internal fun edgeScrimGradientArgb(
    heightPx: Float,
    fadeLengthPx: Float,
    color: Int,
    alpha: Float,
    edge: BlurEdge = BlurEdge.Bottom,
): Pair<IntArray, FloatArray> =
    maskGradientArgb(edgeScrimStops(heightPx, fadeLengthPx, alpha, edge), color)

/**
 * The Android glass surface chrome: the control fallback fill and border,
 * a 0.5dp border, the fallback shadow, and no backdrop blur.
 */
internal fun glassSurfaceChrome(): GlassSurfaceChrome = GlassSurfaceChrome(
    fill = Tokens.Color.controlFallbackFill,
    border = Tokens.Color.controlFallbackBorder,
    borderWidthDp = 0.5f,
    drawsFallbackShadow = true,
    blursBackdrop = false,
)

/** The single edge-blur radius (dp). */
internal fun edgeBlurRadiusDp(): Float = 20f

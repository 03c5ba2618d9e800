package app.harp.designsystem

/**
 * The fully-resolved visual spec for one [HarpButtonKind]. Every colour here is a semantic
 * [Tokens.SemanticColor] and every font a [Tokens.TypeStyle], both resolved at draw time.
 *
 * `null` for [fill]/[border] means "no drawn background" (plain / transparent buttons).
 */
data class ButtonChrome(
    val fill: Tokens.SemanticColor?,
    val border: Tokens.SemanticColor?,
    val borderWidthDp: Float,
    val foreground: Tokens.SemanticColor,
    val subtitleColor: Tokens.SemanticColor,
    val corner: ButtonCorner,
    val paddingHorizontalDp: Float,
    val paddingVerticalDp: Float,
    val iconPlacement: IconPlacement,
    val titleStyle: Tokens.TypeStyle,
    val subtitleStyle: Tokens.TypeStyle,
    val fixedSizeDp: Float?,
    val backgroundInsetDp: Float,
    val titleSubtitleGapDp: Float,
    val drawsFallbackShadow: Boolean,
)

@file:JvmName("ButtonChromeKt")

package app.harp.designsystem

/**
 * Resolve the [ButtonChrome] for [kind] and whether the label renders a title. Each case returns
 * the semantic roles + geometry only; the actual colours are computed at draw time.
 */
internal fun buttonChrome(kind: HarpButtonKind, hasTitle: Boolean): ButtonChrome {
    // Horizontal padding depends only on whether a title is shown.
    val horizontal = if (hasTitle) 12f else 8f
    // This when is an expression with no else, so a new HarpButtonKind will not compile until it
    // gets a case here. Only the first four kinds use `horizontal`; Card and Send fix their own
    // padding, so hasTitle does not affect them. surfaceChrome defaults to a 0.5dp
    // controlFallbackBorder, so a borderless kind passes both border = null and borderWidthDp =
    // 0f, as Prominent, Destructive, Plain and Send do. For example, a titled Standard button gets
    // 12dp by 8dp padding, and an icon-only one gets 8dp by 8dp.
    return when (kind) {
        // Flat fallback fill + hairline border, control foreground.
        HarpButtonKind.Standard -> surfaceChrome(
            fill = Tokens.Color.controlFallbackFill,
            foreground = Tokens.Color.controlForeground,
            corner = ButtonCorner.Capsule, horizontal = horizontal, vertical = 8f, icon = IconPlacement.Start,
            titleStyle = Tokens.Font.callout, drawsFallbackShadow = true,
        )
        // Prominent fill, no border.
        HarpButtonKind.Prominent -> surfaceChrome(
            fill = Tokens.Color.controlProminentFill,
            foreground = Tokens.Color.controlProminentForeground,
            corner = ButtonCorner.Capsule, horizontal = horizontal, vertical = 8f, icon = IconPlacement.Start,
            titleStyle = Tokens.Font.callout, border = null, borderWidthDp = 0f,
        )
        // Danger fill, no border, capsule.
        HarpButtonKind.Destructive -> surfaceChrome(
            fill = Tokens.Color.statusDanger, foreground = Tokens.Color.textOnSend,
            corner = ButtonCorner.Capsule, horizontal = horizontal, vertical = 8f, icon = IconPlacement.Start,
            titleStyle = Tokens.Font.callout, border = null, borderWidthDp = 0f,
        )
        // No fill or border; secondary label colour.
        HarpButtonKind.Plain -> surfaceChrome(
            fill = null, foreground = Tokens.Color.textSecondary,
            corner = ButtonCorner.None, horizontal = horizontal, vertical = 8f, icon = IconPlacement.Start,
            titleStyle = Tokens.Font.callout, border = null, borderWidthDp = 0f,
        )
        // Card tile — fallback fill + hairline border, 14dp radius, icon above the labels.
        HarpButtonKind.Card -> surfaceChrome(
            fill = Tokens.Color.controlFallbackFill, foreground = Tokens.Color.controlForeground,
            corner = ButtonCorner.Fixed(14f), horizontal = 12f, vertical = 12f,
            icon = IconPlacement.Top, titleStyle = Tokens.Font.calloutBold,
            titleSubtitleGapDp = 2f, drawsFallbackShadow = true,
        )
        // Send button — filled, fixed 34dp size, 1dp background inset.
        HarpButtonKind.Send -> surfaceChrome(
            fill = Tokens.Color.fillSend, foreground = Tokens.Color.textOnSend,
            corner = ButtonCorner.Fixed(16f), horizontal = 0f, vertical = 0f,
            icon = IconPlacement.Center, titleStyle = Tokens.Font.callout, border = null, borderWidthDp = 0f,
            fixedSizeDp = 34f, backgroundInsetDp = 1f,
        )
    }
}

/** Shared builder for all kinds; subtitle colour and style are the same for every kind. */
@Suppress("LongParameterList")
private fun surfaceChrome(
    fill: Tokens.SemanticColor?,
    foreground: Tokens.SemanticColor,
    corner: ButtonCorner,
    horizontal: Float,
    vertical: Float,
    icon: IconPlacement,
    titleStyle: Tokens.TypeStyle,
    border: Tokens.SemanticColor? = Tokens.Color.controlFallbackBorder,
    borderWidthDp: Float = 0.5f,
    fixedSizeDp: Float? = null,
    backgroundInsetDp: Float = 0f,
    titleSubtitleGapDp: Float = 0f,
    drawsFallbackShadow: Boolean = false,
) = ButtonChrome(
    fill = fill,
    border = border,
    borderWidthDp = borderWidthDp,
    foreground = foreground,
    subtitleColor = Tokens.Color.textSecondary,
    corner = corner,
    paddingHorizontalDp = horizontal,
    paddingVerticalDp = vertical,
    iconPlacement = icon,
    titleStyle = titleStyle,
    subtitleStyle = Tokens.Font.footnote,
    fixedSizeDp = fixedSizeDp,
    backgroundInsetDp = backgroundInsetDp,
    titleSubtitleGapDp = titleSubtitleGapDp,
    drawsFallbackShadow = drawsFallbackShadow,
)

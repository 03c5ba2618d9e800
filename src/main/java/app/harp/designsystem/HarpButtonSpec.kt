package app.harp.designsystem

/**
 * Only kind is required. Both line limits default to a single line.
 */
data class HarpButtonSpec(
    val kind: HarpButtonKind,
    val title: String? = null,
    val subtitle: String? = null,
    val icon: Icon? = null,
    val iconSizeDp: Float = HarpButtonDefaults.ICON_POINT_SIZE_DP,
    val foregroundTint: Tokens.SemanticColor? = null,
    val titleStyle: Tokens.TypeStyle? = null,
    val paddingHorizontalDp: Float? = null,
    val paddingVerticalDp: Float? = null,
    val titleMaxLines: Int = 1,
    val subtitleMaxLines: Int = 1,
    /** Icon drawn after the title rather than before it; [icon] wins when both are set. */
    val trailing: Icon? = null,
    /** Fixed corner radius that replaces the kind's own corner. */
    val cornerRadiusDp: Float? = null,
    /** Icon shown alone and centred; the title is not shown. */
    val standalone: Icon? = null,
)

package app.harp.sidebar

import app.harp.designsystem.Tokens

/**
 * A data class, so two models with equal fields compare equal with ==. highlighted and
 * checkedForAccessibility are set separately, so one can be true while the other is false.
 */
internal data class SidebarRowModel(
    val title: String,
    val badge: String?,
    val snippet: String?,
    /** The single leading slot of the row. */
    val leading: SidebarRowLeading?,
    /** Row selection highlight, independent from content colours. */
    val highlighted: Boolean,
    /** Whether the row is reported as checked to accessibility services. */
    val checkedForAccessibility: Boolean,
    val badgeColor: Tokens.SemanticColor = Tokens.Color.badgeImportedText,
    val badgeStyle: Tokens.TypeStyle = Tokens.Font.caption,
    /** Explicit content description for screen readers. */
    val accessibilityDescription: String? = null,
)

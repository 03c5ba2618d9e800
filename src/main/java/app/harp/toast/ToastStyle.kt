package app.harp.toast

import androidx.annotation.DrawableRes

import app.harp.designsystem.Icon
import app.harp.designsystem.Tokens

/**
 * The look of one toast: an optional leading icon and the colour it is tinted with. STANDARD shows
 * the message alone.
 */
enum class ToastStyle(@DrawableRes val icon: Int?, val tint: Tokens.SemanticColor) {
    STANDARD(null, Tokens.Color.textPrimary),
    ATTENTION(Icon.Warning.drawable, Tokens.Color.statusDanger),
    SUCCESS(Icon.Checkmark.drawable, Tokens.Color.statusSuccess),
}

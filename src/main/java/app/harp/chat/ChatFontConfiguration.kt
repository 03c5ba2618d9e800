/*
 * Applies the chat font size state to Android contexts and TextViews, and formats it as text. The
 * state's fontScale always takes the system font scale as input. fontConfiguration copies the
 * current configuration, and fontContext builds on that copy.
 */
package app.harp.chat

import android.content.Context
import android.content.res.Configuration
import android.util.TypedValue
import android.widget.TextView

import androidx.appcompat.view.ContextThemeWrapper

import app.harp.android.R
import app.harp.designsystem.L10n
import app.harp.designsystem.Tokens
import app.harp.designsystem.applyHarpType
import app.harp.enginecore.ChatFontSizeMachine

import kotlin.math.max

fun ChatFontSizeMachine.State.fontConfiguration(context: Context): Configuration =
    Configuration(context.resources.configuration).also {
        it.fontScale = fontScale(context.resources.configuration.fontScale)
    }

/**
 * A context built from the current configuration with the chat font scale applied,
 * wrapped with `R.style.Theme_Harp`.
 */
fun ChatFontSizeMachine.State.fontContext(context: Context): Context =
    ContextThemeWrapper(
        context.createConfigurationContext(fontConfiguration(context)),
        R.style.Theme_Harp,
    )

fun TextView.applyChatFont(state: ChatFontSizeMachine.State, style: Tokens.TypeStyle, lineHeightRatio: Float) {
    applyHarpType(style)
    val scale = state.fontScale(context.resources.configuration.fontScale)
    // The size is set in pixels as sizeSp × density × scale, so 16sp at density 2 and scale 1.25
    // gives 40px.
    setTextSize(TypedValue.COMPLEX_UNIT_PX, style.sizeSp * context.resources.displayMetrics.density * scale)
    val m = paint.fontMetrics
    val natural = m.descent - m.ascent + m.leading
    // This must follow setTextSize because paint metrics depend on the text size. The extra
    // spacing is the target height minus the natural height, clamped at 0: 40px × 1.5 = 60, minus
    // 47, adds 13px.
    setLineSpacing(max(0f, textSize * lineHeightRatio - natural), 1f)
}

fun ChatFontSizeMachine.State.displayValue(context: Context): String = when {
    followsSystem -> L10n.chatFontFollowSystem(context)
    // The else branch shows a 1-based step (ordinal + 1) out of the total number of sizes.
    manualSize == ChatFontSizeMachine.Size.STANDARD -> L10n.chatFontStandard(context)
    else -> L10n.f(
        context,
        app.harp.designsystem.R.string.chat_font_step,
        manualSize.ordinal + 1,
        ChatFontSizeMachine.Size.entries.size,
    )
}

/*
 * Draws one chip with a centred single-line label and a small bottom dot that appears only for the
 * current item; the chip has no background of its own. configure sets the text and dot visibility.
 * setFocused is called again by the scrubber as focus moves, and switches the label and dot
 * between the inverse colour and their normal colours.
 */
package app.harp.chat.cells

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatTextView
import app.harp.designsystem.Tokens
import app.harp.designsystem.applyHarpType

/**
 * 滚动区内一颗 ammo chip：短位置 label + 可选 current 圆点。
 * focus 胶囊画在 [ReplyHistoryScrubberView] 的 track 上，chip 本身不画背景。
 */
internal class ScrubberChipView(context: Context) : FrameLayout(context) {

    private val label = AppCompatTextView(context)
    private val currentDot = View(context)
    private val dotBg = GradientDrawable()

    init {
        val d = Tokens.HistoryDeck

        label.applyHarpType(Tokens.Font.caption)
        // Tabular digits keep numeric labels the same width from chip to chip.
        label.setFontFeatureSettings("tnum")
        label.gravity = Gravity.CENTER
        label.maxLines = 1

        dotBg.shape = GradientDrawable.OVAL
        currentDot.background = dotBg
        // Hidden until configure marks the item as current.
        currentDot.visibility = GONE

        val dotSize = context.dpCell(4f)
        addView(
            label,
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER)
                .apply { bottomMargin = context.dpCell(1f) },
        )
        addView(
            currentDot,
            LayoutParams(dotSize, dotSize, Gravity.BOTTOM or Gravity.CENTER)
                .apply { bottomMargin = context.dpCell(2f) },
        )
    }

    fun configure(text: String, isCurrent: Boolean, isFocused: Boolean) {
        label.text = text
        currentDot.visibility = if (isCurrent) VISIBLE else GONE
        setFocused(isFocused)
    }

    /**
     * A focused chip sits over the accent pill, so both label and dot switch to the inverse text
     * colour.
     */
    fun setFocused(focused: Boolean) {
        val context = context
        label.setTextColor(
            context.colorOf(if (focused) Tokens.Color.textInverse else Tokens.Color.textSecondary),
        )
        dotBg.setColor(
            context.colorOf(if (focused) Tokens.Color.textInverse else Tokens.Color.textSelected),
        )
    }
}

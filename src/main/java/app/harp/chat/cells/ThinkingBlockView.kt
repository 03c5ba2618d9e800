/*
 * Lays out an expanded thinking block as a thin bar beside a text view, measuring both children by
 * hand. onMeasure gives the text an exact width (the available width minus bar and gap), then
 * sizes the bar to the text's measured height, so the bar always spans exactly the text. onLayout
 * places the bar at the left padding and the text after bar and gap, both at the top padding.
 * Colors are set again whenever the configuration changes.
 */
package app.harp.chat.cells

import android.content.Context
import android.content.res.Configuration
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView

import app.harp.android.R
import app.harp.designsystem.Tokens
import app.harp.designsystem.applyHarpType

/**
 * `ViewGroup` for expanded thinking. It draws a vertical left bar and places the text
 * after it with a fixed gap. The gap is view geometry, not text padding/indentation.
 */
class ThinkingBlockView(context: Context) : ViewGroup(context) {
    val textView: AppCompatTextView = AppCompatTextView(context).apply {
        applyHarpType(Tokens.Font.callout)
        setTextColor(context colorOf Tokens.Color.textSecondary)
        includeFontPadding = false
    }

    private val bar = View(context).apply { setBackgroundColor(context colorOf Tokens.Color.borderDefault) }
    private val barWidthPx = context.dpCell(2f)
    private val gapPx = context.dpCell(12f)

    init {
        id = R.id.chat_cells_thinking_container
        // onMeasure ignores the bar's MATCH_PARENT height and sets its height from the text
        // instead.
        addView(bar, LayoutParams(barWidthPx, ViewGroup.LayoutParams.MATCH_PARENT))
        addView(textView, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        textView.id = R.id.chat_cells_thinking_text
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Padding is removed first and the result clamped at zero, so a narrow or zero width spec
        // never yields a negative size.
        val available = (MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight).coerceAtLeast(0)
        // For example, with 300 px available, a 4 px bar and a 24 px gap, the text is measured at
        // exactly 272 px wide.
        val textWidth = (available - barWidthPx - gapPx).coerceAtLeast(0)
        textView.measure(
            MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.EXACTLY),
            getChildMeasureSpec(heightMeasureSpec, 0, LayoutParams.WRAP_CONTENT),
        )
        bar.measure(
            MeasureSpec.makeMeasureSpec(barWidthPx, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(textView.measuredHeight, MeasureSpec.EXACTLY),
        )
        // Height is the text height plus vertical padding; the bar adds nothing because it is
        // sized to match the text.
        val height = paddingTop + textView.measuredHeight + paddingBottom
        setMeasuredDimension(
            resolveSize(available + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize(height, heightMeasureSpec),
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val barLeft = paddingLeft
        bar.layout(barLeft, paddingTop, barLeft + barWidthPx, paddingTop + bar.measuredHeight)
        val textLeft = paddingLeft + barWidthPx + gapPx
        textView.layout(
            textLeft,
            paddingTop,
            textLeft + textView.measuredWidth,
            paddingTop + textView.measuredHeight,
        )
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Both colors are set again here because they were stored as fixed values at construction
        // and would otherwise keep the old configuration's colors.
        bar.setBackgroundColor(context colorOf Tokens.Color.borderDefault)
        textView.setTextColor(context colorOf Tokens.Color.textSecondary)
    }
}

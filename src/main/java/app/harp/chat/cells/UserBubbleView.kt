/*
 * Draws a user message as padded text on a rounded rectangle whose width is capped by
 * maxBubbleWidthPx. onMeasure takes the smaller of the cap and the parent's width, limits the
 * text's maxWidth to that minus horizontal padding, and measures the frame with an AT_MOST spec so
 * short messages shrink the bubble. Each size change recomputes the corner radii to fit the new
 * bounds, and a configuration change sets the bubble and text colors again.
 */
package app.harp.chat.cells

import android.content.Context
import android.content.res.Configuration
import android.graphics.drawable.GradientDrawable
import android.widget.FrameLayout

import androidx.appcompat.widget.AppCompatTextView

import app.harp.designsystem.Tokens

import kotlin.math.min

/**
 * User message bubble: 22 dp corners except a tighter bottom-right tail corner,
 * with its width capped at [maxBubbleWidthPx].
 */
class UserBubbleView(context: Context) : FrameLayout(context) {
    val textView = BubbleTextView(context)

    private val radiusPx = context.dpCellF(22f)
    private val tailRadiusPx = context.dpCellF(5f)
    private val bubbleDrawable = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        setColor(context colorOf Tokens.Color.bubbleUser)
    }

    /**
     * The default means no cap, leaving the parent's width as the only limit; it is read only in
     * onMeasure, so a new value takes effect on the next measure pass.
     */
    var maxBubbleWidthPx: Int = Int.MAX_VALUE

    init {
        setPadding(
            context.dpCell(16f),
            context.dpCell(13f),
            context.dpCell(16f),
            context.dpCell(13f),
        )
        // Radii are set once with the unclamped outer radius because no size is known yet;
        // onSizeChanged replaces them.
        applyRadii(0, 0)
        background = bubbleDrawable
        addView(textView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        applyRadii(w, h)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        bubbleDrawable.setColor(context colorOf Tokens.Color.bubbleUser)
        textView.setTextColor(context colorOf Tokens.Color.textPrimary)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // An unspecified parent width counts as unlimited, so only maxBubbleWidthPx bounds the
        // bubble.
        val requestedWidth = if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            Int.MAX_VALUE
        } else {
            MeasureSpec.getSize(widthMeasureSpec)
        }
        // For example, a 600 px cap under a 1080 px parent gives 600 px, and the text may use 600
        // px minus both side paddings.
        val constrainedWidth = min(maxBubbleWidthPx, requestedWidth)
        val textWidth = (constrainedWidth - paddingLeft - paddingRight).coerceAtLeast(0)
        textView.maxWidth = textWidth
        super.onMeasure(
            MeasureSpec.makeMeasureSpec(constrainedWidth, MeasureSpec.AT_MOST),
            heightMeasureSpec,
        )
    }

    private fun applyRadii(width: Int, height: Int) {
        // Corners are clamped to half the size once it is known; the bottom-right
        // corner uses the smaller tail radius.
        val outer = if (width > 0 && height > 0) {
            // For example, a 66 px radius in a 40 px tall bubble becomes 20 px.
            radiusPx.coerceAtMost(min(width / 2f, height / 2f)).coerceAtLeast(0f)
        } else {
            radiusPx
        }
        // The tail radius is clamped to the outer radius, so on a very small bubble the tail
        // corner is never rounder than the other corners.
        val bottomStart = tailRadiusPx.coerceAtMost(outer)
        bubbleDrawable.cornerRadii = floatArrayOf(
            outer, outer, // top-left
            outer, outer, // top-right
            bottomStart, bottomStart, // bottom-right
            outer, outer, // bottom-left
        )
    }

    /** Bubble text that handles no clicks or long presses itself. */
    class BubbleTextView(context: Context) : AppCompatTextView(context) {
        init {
            includeFontPadding = false
            applyHarpLineHeight(Tokens.Font.body, 1.53f)
            setTextColor(context colorOf Tokens.Color.textPrimary)
            isClickable = false
            isLongClickable = false
        }
    }
}

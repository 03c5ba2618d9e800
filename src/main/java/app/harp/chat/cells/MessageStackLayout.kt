/*
 * Lays children out from top to bottom, left-aligned at the left padding, and skips GONE children.
 * onMeasure and onLayout walk the children in the same order and work out each gap the same way,
 * so the laid-out positions add up to the measured height. Width follows the widest child, or the
 * offered size when that is exact.
 */
package app.harp.chat.cells

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import kotlin.math.max

/**
 * Vertical stack layout. Children that declare `LayoutParams.MATCH_PARENT` receive
 * a definite content width (`EXACTLY`); other children are measured `AT_MOST` the
 * content width and keep their intrinsic width. The gap after a visible child is
 * [spacingPx] unless overridden with [setSpacingAfter].
 */
open class MessageStackLayout(
    context: Context,
) : ViewGroup(context) {
    /**
     * Read during each measure and layout pass; assigning it triggers neither of them.
     */
    var spacingPx: Int = 0

    /**
     * Keyed by the view above the gap; a gap is looked up only when another visible child follows
     * that view.
     */
    private val spacingAfter = HashMap<View, Int>()

    fun setSpacingAfter(view: View, px: Int) {
        spacingAfter[view] = px
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        val availableWidth = MeasureSpec.getSize(widthMeasureSpec)
        // With UNSPECIFIED width this value goes unused, because the children are then measured
        // UNSPECIFIED as well.
        val contentWidth =
            when (widthMode) {
                MeasureSpec.UNSPECIFIED -> Int.MAX_VALUE
                else -> (availableWidth - paddingLeft - paddingRight).coerceAtLeast(0)
            }
        var naturalWidth = 0
        var totalHeight = paddingTop + paddingBottom
        var previousChild: View? = null

        repeat(childCount) { index ->
            val child = getChildAt(index)

            if (child.visibility == GONE) {
                return@repeat
            }

            val layout = child.layoutParams
            val childWidthSpec =
                when {
                    // Example: an EXACTLY width of 400 with 16 px padding on each side gives a
                    // content width of 368, so a MATCH_PARENT child gets EXACTLY 368 and any other
                    // child gets AT_MOST 368.
                    layout.width == LayoutParams.MATCH_PARENT && widthMode != MeasureSpec.UNSPECIFIED ->
                        MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY)

                    widthMode == MeasureSpec.UNSPECIFIED ->
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)

                    else ->
                        MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.AT_MOST)
                }

            child.measure(
                childWidthSpec,
                getChildMeasureSpec(
                    heightMeasureSpec,
                    paddingTop + paddingBottom,
                    layout.height,
                ),
            )

            // A MATCH_PARENT child counts as the full content width, so under AT_MOST the layout
            // grows to the widest bound it was offered.
            naturalWidth =
                if (layout.width == LayoutParams.MATCH_PARENT && widthMode != MeasureSpec.UNSPECIFIED) {
                    max(naturalWidth, contentWidth)
                } else {
                    max(naturalWidth, child.measuredWidth)
                }

            // No gap goes above the first visible child. Example: A (40 px), a GONE B, then C (60
            // px), with spacingPx 8 and no padding, gives 40 + 8 + 60 = 108.
            val gap =
                previousChild?.let {
                    spacingAfter[it] ?: spacingPx
                } ?: 0

            totalHeight += gap + child.measuredHeight
            previousChild = child
        }

        val measuredWidth =
            when (widthMode) {
                MeasureSpec.EXACTLY -> availableWidth
                else -> naturalWidth + paddingLeft + paddingRight
            }

        val measuredHeight =
            when (heightMode) {
                MeasureSpec.EXACTLY -> MeasureSpec.getSize(heightMeasureSpec)
                else -> totalHeight
            }

        // resolveSize caps the natural size at the AT_MOST bound and uses the spec size under
        // EXACTLY.
        setMeasuredDimension(
            resolveSize(measuredWidth, widthMeasureSpec),
            resolveSize(measuredHeight, heightMeasureSpec),
        )
    }

    /**
     * The l, t, r, b bounds go unused; positions come only from the padding, the gaps and each
     * child's measured size.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var y = paddingTop
        var previousChild: View? = null

        repeat(childCount) {
            val child = getChildAt(it)

            if (child.visibility == GONE) {
                return@repeat
            }

            val gap =
                previousChild?.let { previous ->
                    spacingAfter[previous] ?: spacingPx
                } ?: 0

            y += gap

            val x = paddingLeft
            child.layout(
                x,
                y,
                x + child.measuredWidth,
                y + child.measuredHeight,
            )

            y += child.measuredHeight
            previousChild = child
        }
    }

    /**
     * Children added without params fill the width and wrap their height.
     */
    override fun generateDefaultLayoutParams(): LayoutParams =
        LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

    override fun generateLayoutParams(attrs: AttributeSet?): LayoutParams =
        LayoutParams(context, attrs)

    override fun checkLayoutParams(p: LayoutParams?): Boolean =
        p != null
}

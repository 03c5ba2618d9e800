/*
 * Forces one typeface and pixel size over a span range. Both draw and measure states are set, so
 * line layout matches what is painted.
 */
package app.harp.rendering

import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.MetricAffectingSpan

// A font span covering an arbitrary range.
class FontSpan(private val typeface: Typeface, private val sizePx: Float) :
    MetricAffectingSpan() {
    override fun updateDrawState(tp: TextPaint) {
        tp.typeface = typeface
        tp.textSize = sizePx
    }

    override fun updateMeasureState(tp: TextPaint) {
        tp.typeface = typeface
        tp.textSize = sizePx
    }
}

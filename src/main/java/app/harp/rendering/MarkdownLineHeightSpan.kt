package app.harp.rendering

import android.graphics.Paint
import android.text.style.LineHeightSpan

/**
 * Gives every line of a paragraph at least [px] of height, the extra split evenly above and below
 * the text. A line that is already taller, such as one holding an inline formula image, keeps its
 * height.
 */
internal class MarkdownLineHeightSpan(private val px: Int) : LineHeightSpan {
    override fun chooseHeight(
        text: CharSequence,
        start: Int,
        end: Int,
        spanstartv: Int,
        lineHeight: Int,
        fm: Paint.FontMetricsInt,
    ) {
        val extra = px - (fm.descent - fm.ascent)
        if (extra <= 0) return
        fm.ascent -= extra - extra / 2
        fm.descent += extra / 2
    }
}

package app.harp.rendering

import android.graphics.Paint
import android.text.Spanned
import android.text.style.LineHeightSpan

/** Adds [px] below the last line of the paragraph it spans. */
internal class ParagraphSpacingSpan(private val px: Int) : LineHeightSpan {
    override fun chooseHeight(
        text: CharSequence,
        start: Int,
        end: Int,
        spanstartv: Int,
        lineHeight: Int,
        fm: Paint.FontMetricsInt,
    ) {
        // The span ends just after the paragraph's newline, so the line ending there is its last.
        if (end != (text as Spanned).getSpanEnd(this)) return
        fm.descent += px
        fm.bottom += px
    }
}

package app.harp.rendering

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

/** A ClickableSpan that runs [onClick] on tap without drawing any link styling. */
internal class TapSpan(private val onClick: () -> Unit) : ClickableSpan() {
    override fun onClick(widget: View) = onClick.invoke()

    /**
     * The paint is left untouched, so the text gets no link color or underline.
     */
    override fun updateDrawState(ds: TextPaint) = Unit
}

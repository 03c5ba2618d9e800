/*
 * Shows one display-mode LaTeX formula as a bitmap inside a horizontal scroller, with the
 * monospace source text as a fallback. The store starts in Fallback. The render callback sends
 * Failed for a null bitmap, or sets the bitmap and then sends Rendered, and the observer switches
 * which of the two children is visible.
 */
package app.harp.rendering

import android.content.Context
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import app.harp.designsystem.Tokens
import app.harp.rendering.state.MathBlockEvent
import app.harp.rendering.state.MathBlockMachine
import app.harp.rendering.state.MathBlockState
import app.harp.statekit.Store

class MathBlockView(
    context: Context,
    private val latex: String,
    appearance: RenderStyle,
) : LinearLayout(context) {
    private val scroll = HorizontalScrollView(context)
    private val image = AppCompatImageView(context)
    private val fallback = AppCompatTextView(context)
    /**
     * The store emits no effects, so its effect handler does nothing; state changes reach the view
     * only through observe below.
     */
    private val store = Store<MathBlockState, MathBlockEvent, Unit>(
        initial = MathBlockState.Fallback,
        machine = MathBlockMachine,
    ) { _, _ -> }

    init {
        orientation = VERTICAL
        minimumHeight = appearance.dpInt(24f)
        image.scaleType = ImageView.ScaleType.FIT_CENTER
        val imagePadding = appearance.dpInt(4f)
        image.setPadding(imagePadding, 0, imagePadding, 0)
        scroll.isHorizontalScrollBarEnabled = true
        // Stretches the image's frame to at least the scroller's width; formulas wider than that
        // scroll sideways.
        scroll.isFillViewport = true
        scroll.addView(
            image,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.START,
            ),
        )

        // Shown until a bitmap arrives and kept if rendering fails, so the source stays readable.
        fallback.text = latex
        fallback.typeface = Typeface.MONOSPACE
        fallback.setTextSize(TypedValue.COMPLEX_UNIT_SP, Tokens.Font.code.sizeSp)
        fallback.setTextColor(appearance.color(Tokens.Color.textSecondary))
        fallback.setLineSpacing(0f, 1f)
        fallback.includeFontPadding = false

        addView(
            scroll,
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT),
        )
        addView(
            fallback,
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT),
        )
        // Each state makes exactly one of the two children visible.
        store.observe { state ->
            when (state) {
                MathBlockState.Rendered -> {
                    scroll.visibility = VISIBLE
                    fallback.visibility = GONE
                }
                MathBlockState.Fallback -> {
                    scroll.visibility = GONE
                    fallback.visibility = VISIBLE
                }
            }
        }

        val font = appearance.font(Tokens.Font.body)
        // Requests the body font size plus 2dp in the primary text colour and display style; for
        // example, a 32px body font at density 2 becomes 36px.
        appearance.mathImages.request(
            latex = latex,
            fontSizePx = font.sizePx + appearance.dp(2f),
            color = appearance.color(Tokens.Color.textPrimary),
            display = true,
        ) { bitmap ->
            if (bitmap == null) store.send(MathBlockEvent.Failed)
            else {
                // The bitmap is set before Rendered is sent, so the scroller is not revealed with
                // an empty image.
                image.setImageBitmap(bitmap)
                store.send(MathBlockEvent.Rendered)
            }
        }
    }
}

/*
 * Draws a fixed 44dp sheet header with a close button pinned to the start, an optional row of
 * trailing buttons pinned to the end, and a title between them. setTrailingButtons rebuilds the
 * trailing row and resets the title's alignment and margins from the button count. Whenever the
 * title is centered, onMeasure replaces those margins with one equal inset sized from the wider
 * side. centerTitle forces centering, but a later setTrailingButtons call with buttons switches
 * the title back to start alignment, so the order of these calls matters.
 */
package app.harp.settings.grouped

import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import app.harp.designsystem.HarpBarButton
import app.harp.designsystem.HarpButton
import app.harp.designsystem.Icon
import app.harp.designsystem.L10n
import app.harp.designsystem.Tokens.Color
import app.harp.designsystem.Tokens.Font
import kotlin.math.max

class SheetTitleBarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {
    /**
     * Marked as an accessibility heading, so screen readers can jump to it as the sheet's heading.
     */
    private val titleView: TextView = TextView(context).apply {
        gravity = Gravity.CENTER
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
        setTextColor(ContextCompat.getColor(context, Color.textPrimary.res))
        textSize = Font.headline.sizeSp
        typeface = Typeface.create("sans-serif", Typeface.BOLD)
        ViewCompat.setAccessibilityHeading(this, true)
    }

    private val closeButton: HarpButton = HarpBarButton.make(
        context,
        Icon.Close,
                contentDescription = L10n.settingsClose(context),
    ) {
        // onClose is read at click time, so it can be assigned after construction; while it is
        // null, a tap does nothing.
        onClose?.invoke()
    }.apply {
        layoutParams = LayoutParams(
            HarpBarButton.layoutWidth(context, hasTitle = false),
            HarpBarButton.layoutHeight(context),
            Gravity.START or Gravity.CENTER_VERTICAL,
        ).apply {
            marginStart = dp(20f)
        }
    }

    private val trailingContainer: LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.END or Gravity.CENTER_VERTICAL
        layoutParams = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.MATCH_PARENT,
            Gravity.END or Gravity.CENTER_VERTICAL,
        ).apply {
            marginEnd = dp(20f)
        }
    }

    var onClose: (() -> Unit)? = null

    init {
        // The bar starts with no trailing buttons, so the title reserves 72dp on both sides until
        // setTrailingButtons runs.
        addView(titleView, titleParams(trailingCount = 0))
        addView(closeButton)
        addView(trailingContainer)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The incoming height spec is ignored; the bar always measures exactly 44dp tall.
        super.onMeasure(
            widthMeasureSpec,
            MeasureSpec.makeMeasureSpec(dp(44f), MeasureSpec.EXACTLY),
        )
        // A centered title keeps the same inset on both sides, clear of the wider side's buttons.
        if (titleView.gravity == Gravity.CENTER) {
            // For example, a close button measuring 40dp and a trailing row measuring 88dp give an
            // inset of 88 + 32 = 120dp on each side.
            val horizontalInset = max(
                closeButton.measuredWidth + dp(20f + 12f),
                trailingContainer.measuredWidth + dp(20f + 12f),
            )
            // These margins are changed in place on the title's existing params and stay until
            // setTrailingButtons replaces the params.
            val titleParams = titleView.layoutParams as LayoutParams
            titleParams.marginStart = horizontalInset
            titleParams.marginEnd = horizontalInset
            measureChildWithMargins(
                titleView,
                widthMeasureSpec,
                0,
                MeasureSpec.makeMeasureSpec(dp(44f), MeasureSpec.EXACTLY),
                0,
            )
        }
    }

    fun setTitle(title: String) {
        titleView.text = title
    }

    fun centerTitle() {
        titleView.gravity = Gravity.CENTER
        requestLayout()
    }

    fun setCloseEnabled(enabled: Boolean) {
        closeButton.isEnabled = enabled
    }

    fun setTrailingButtons(buttons: List<View>) {
        trailingContainer.removeAllViews()
        buttons.forEachIndexed { index, button ->
            val params = button.layoutParams as? LinearLayout.LayoutParams
                ?: LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    HarpBarButton.layoutHeight(context),
                )
            // Existing LinearLayout params are reused, so their marginStart is overwritten: 0 for
            // the first button and 8dp for each later one.
            params.marginStart = if (index > 0) dp(8f) else 0
            trailingContainer.addView(button, params)
        }
        titleView.gravity = if (buttons.isEmpty()) Gravity.CENTER else Gravity.START or Gravity.CENTER_VERTICAL
        titleView.layoutParams = titleParams(buttons.size)
    }

    private fun titleParams(trailingCount: Int): LayoutParams {
        val leadingReserved = dp(72f)
        val trailingReserved = if (trailingCount == 0) {
            leadingReserved
        } else {
            // Counts 40dp per trailing button plus a further 52dp, so two buttons reserve 40 × 2 +
            // 52 = 132dp.
            dp((40f * trailingCount) + 20f + 32f)
        }
        return LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT,
        ).apply {
            marginStart = leadingReserved
            marginEnd = trailingReserved
        }
    }

    private fun dp(value: Float): Int =
        (value * resources.displayMetrics.density + 0.5f).toInt()
}

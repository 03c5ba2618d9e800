/*
 * Builds a tappable list menu inside a glass surface hosted in a focusable PopupWindow, which is
 * shown either centered or as a dropdown under an anchor view. init builds every row once from the
 * items: an optional title, section headers where the section changes, separators between items,
 * and an optional Cancel row. Each row dismisses the popup before running its action. The popup is
 * assigned at the end of init, and the row click lambdas read it only when tapped, so it is set by
 * the time any click happens.
 */
package app.harp.settings.grouped

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.harp.designsystem.GlassSurfaceView
import app.harp.designsystem.Icon
import app.harp.designsystem.L10n
import app.harp.designsystem.Tokens
import app.harp.designsystem.symbolBoxPx

/** iOS `Menu {}` / context menu — a glass [PopupWindow]. */
class HarpMenuPopup(
    private val context: Context,
    private val title: String?,
    items: List<Item>,
    private val showCancel: Boolean,
) {
    /**
     * One menu entry. A header is shown for section only when it differs from the previous item's
     * section, so items are expected to be grouped by section.
     */
    data class Item(
        val title: String,
        val checked: Boolean = false,
        val destructive: Boolean = false,
        val section: String? = null,
        val onSelect: () -> Unit,
    )

    /**
     * This uses whatever size the popup already has: by default, the screen width minus twice
     * context.dp(32f), unless an earlier showAnchored call has set it to an anchor's width.
     */
    fun show(anchor: View) {
        popup.showAtLocation(anchor, Gravity.CENTER, 0, 0)
    }

    /** iOS Menu { } anchored below a control, at the control's width. */
    fun showAnchored(anchor: View) {
        // The content is measured at exactly the anchor's width with unbounded height, and that
        // measured height is then fixed as the popup height. The new width also stays in effect
        // for later show calls.
        popup.width = anchor.width
        popup.contentView.measure(View.MeasureSpec.makeMeasureSpec(anchor.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        popup.height = popup.contentView.measuredHeight
        popup.showAsDropDown(anchor)
    }

    /**
     * Assigned only at the end of init; the row lambdas capture it but read it only when clicked.
     */
    private lateinit var popup: PopupWindow

    init {
        val card = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        if (title != null) card.addView(
            label(context, title, Tokens.Font.footnote, Tokens.Color.textTertiary).apply {
                gravity = Gravity.START
                setPadding(context.dp(16f), context.dp(12f), context.dp(16f), context.dp(4f))
            },
        )
        items.forEachIndexed { i, item ->
            if (i > 0) card.addView(separator(context))
            // For the sections A, A, B, null, B, headers appear before items 0, 2 and 4. The null
            // item has no header, and the last B repeats its header because the item before it
            // differs.
            if (item.section != null && (i == 0 || items[i - 1].section != item.section)) {
                card.addView(
                    label(context, item.section, Tokens.Font.footnote, Tokens.Color.textTertiary).apply {
                        gravity = Gravity.START
                        setPadding(context.dp(16f), context.dp(12f), context.dp(16f), context.dp(4f))
                    },
                )
            }
            card.addView(row(item.title, item.checked, item.destructive) { popup.dismiss(); item.onSelect() })
        }
        // The Cancel row gets its own separator, is never checked or destructive, and only
        // dismisses the popup.
        if (showCancel) {
            card.addView(separator(context))
            card.addView(row(L10n.commonCancel(context), false, false) { popup.dismiss() })
        }

        val glass = GlassSurfaceView(context, 24f).apply { contentView.addView(card, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)) }
        val frame = FrameLayout(context).apply {
            setPadding(0, context.dp(2f), 0, context.dp(2f))
            addView(glass, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
        }
        // The true argument makes the popup focusable, so it takes key and touch focus while it is
        // open.
        popup = PopupWindow(frame, context.resources.displayMetrics.widthPixels - context.dp(32f) * 2, LinearLayout.LayoutParams.WRAP_CONTENT, true).apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Together with the non-null background drawable, this lets a touch outside the popup
            // dismiss it.
            isOutsideTouchable = true
            elevation = context.dp(6f).toFloat()
        }
    }

    /**
     * The label takes all the leftover width and is cut to one line with an ellipsis. A checkmark
     * is added after it only for checked items.
     */
    private fun row(text: String, checked: Boolean, destructive: Boolean, onClick: () -> Unit): View {
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = context.dp(52f)
            setPadding(context.dp(16f), context.dp(12f), context.dp(16f), context.dp(12f))
            isClickable = true; isFocusable = true
            setOnClickListener { onClick() }
            addView(
                TextView(context).apply {
                    this.text = text; maxLines = 1; ellipsize = android.text.TextUtils.TruncateAt.END
                    textSize = Tokens.Font.body.sizeSp
                    setTextColor(ContextCompat.getColor(context, if (destructive) Tokens.Color.statusDanger.res else Tokens.Color.textPrimary.res))
                },
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f),
            )
            // The checkmark is hidden from accessibility, and the row sets no checked state, so
            // screen readers announce only the text.
            if (checked) addView(
                ImageView(context).apply {
                    setImageResource(Icon.Checkmark.drawable)
                    setColorFilter(ContextCompat.getColor(context, Tokens.Color.tint.res))
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                },
                LinearLayout.LayoutParams(context.symbolBoxPx(15f), context.symbolBoxPx(15f)).apply { marginStart = context.dp(8f) },
            )
        }
    }

    /**
     * A one-pixel-high line in the list-separator color, inset at both ends by context.dp(16f).
     */
    private fun separator(context: Context) = View(context).apply {
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1)
        (layoutParams as LinearLayout.LayoutParams).marginStart = context.dp(16f)
        (layoutParams as LinearLayout.LayoutParams).marginEnd = context.dp(16f)
        setBackgroundColor(ContextCompat.getColor(context, Tokens.Color.separatorList.res))
    }
}

/*
 * Builds every entry row once, at construction, into a vertical list inside a glass surface, and
 * wraps that surface in a focusable PopupWindow. A call to show measures the content without
 * constraints, sizes the popup to it and drops it below the anchor. Tapping a row closes the popup
 * and then runs that entry's action.
 */
package app.harp.sidebar

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat

import app.harp.designsystem.GlassSurfaceView
import app.harp.designsystem.Icon
import app.harp.designsystem.Tokens
import app.harp.designsystem.applyHarpType
import app.harp.designsystem.resolve

/**
 * Popup menu of actions for a sidebar row, shown on a glass surface
 * inside a `PopupWindow`.
 */
internal class SidebarRowMenu(
    private val context: Context,
    private val entries: List<Entry>,
) {
    /**
     * Setting destructive switches both the icon tint and the label colour to the danger token.
     * The action runs only after the popup has been dismissed.
     */
    class Entry(
        val title: String,
        val icon: Icon,
        val destructive: Boolean = false,
        val action: () -> Unit,
    )

    private val popup: PopupWindow

    /**
     * Each row's click listener uses popup, so the rows can only be tapped after popup is assigned
     * at the end of this block.
     */
    init {
        val glassView = GlassSurfaceView(context, 14f)
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
        }
        glassView.contentView.addView(
            content,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ),
        )

        // The 4dp padding sits above the first row and below the last one, not between rows.
        val vPad = context.sidebarDp(4f)
        content.setPadding(0, vPad, 0, vPad)

        for (entry in entries) {
            content.addView(menuRow(entry))
        }

        // A background drawable with isOutsideTouchable lets a touch outside the popup dismiss it.
        // The transparent colour leaves the glass surface as the only visible backdrop.
        popup = PopupWindow(
            glassView,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            true,
        ).apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            isOutsideTouchable = true
            elevation = context.sidebarDpF(6f)
        }
    }

    /**
     * Measuring with UNSPECIFIED lets each row take its natural width, so the popup becomes as
     * wide as the widest row.
     */
    fun show(anchor: View) {
        val content = popup.contentView

        // Measure the content so the popup is sized to wrap it.
        content.measure(
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
        )

        popup.width = content.measuredWidth
        popup.height = content.measuredHeight

        // END aligns the popup's end edge with the anchor's end edge.
        popup.showAsDropDown(anchor, 0, 0, Gravity.END)
    }

    /**
     * The theme attribute is resolved with references followed, and its resource id is then loaded
     * as a drawable. This runs once for each row.
     */
    private fun selectableItemBackground(context: Context): Drawable? {
        val tv = TypedValue()
        context.theme.resolveAttribute(android.R.attr.selectableItemBackground, tv, true)
        return ContextCompat.getDrawable(context, tv.resourceId)
    }

    private fun menuRow(entry: Entry): View {
        // Despite its name, this holds the colour for every entry: danger for destructive ones and
        // primary text for the rest.
        val destructiveColor = if (entry.destructive) {
            Tokens.Color.statusDanger
        } else {
            Tokens.Color.textPrimary
        }

        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            // The 44dp minimum height keeps each row a comfortable touch target, even with zero
            // vertical padding.
            minimumHeight = context.sidebarDp(44f)
            setPadding(context.sidebarDp(16f), 0, context.sidebarDp(16f), 0)

            background = selectableItemBackground(context)
            isClickable = true
            isFocusable = true
        }

        val iconView = AppCompatImageView(context).apply {
            setImageResource(entry.icon.drawable)
            imageTintList = ColorStateList.valueOf(destructiveColor.resolve(context))
            // The icon is hidden from screen readers because the label already carries the title.
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        // The icon is a 17dp square, with an 8dp gap before the label.
        val iconSize = context.sidebarDp(17f)
        row.addView(
            iconView,
            LinearLayout.LayoutParams(iconSize, iconSize).apply {
                marginEnd = context.sidebarDp(8f)
            },
        )

        val label = AppCompatTextView(context).apply {
            text = entry.title
            applyHarpType(Tokens.Font.callout)

            setTextColor(destructiveColor.resolve(context))

            maxLines = 1
        }
        row.addView(
            label,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ),
        )

        // Dismissing first means the action runs with the menu already closed.
        row.setOnClickListener {
            popup.dismiss()
            entry.action()
        }

        return row
    }
}

package app.harp.sidebar

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import app.harp.android.R
import app.harp.designsystem.Icon
import app.harp.designsystem.Tokens
import app.harp.designsystem.applyHarpType
import app.harp.designsystem.resolve
import kotlin.math.max

/**
 * Android view for one sidebar row: a title, an optional badge, an optional second line and an
 * optional leading glyph, rendered from an already-derived [SidebarRowModel].
 *
 * Built in code as a [FrameLayout] holding a horizontal content row. No derivation happens here.
 * Typography: every text line goes through the applyHarpType binding helper.
 */
@SuppressLint("ViewConstructor") // Constructed in code only.
internal class SidebarRowView(context: Context) : FrameLayout(context) {

    /**
     * Horizontal strip that carries the row's padding and its rounded background; the 8dp gutter
     * leaves a gap between the background and the row's edges.
     */
    private val content = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // The pressed highlight is drawn on this child, so it must inherit the row's pressed
        // drawable state or the highlight never shows.
        isDuplicateParentStateEnabled = true
    }
    private val leading = AppCompatImageView(context).apply {
        // Leading glyph only (selection indicator / pin mark / symbol). Size set per render.
        scaleType = ImageView.ScaleType.FIT_CENTER
        // Decorative; row selection is exposed by the row itself.
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }
    private val textColumn = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private val titleRow = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }
    private val title = AppCompatTextView(context)
    private val badge = AppCompatTextView(context)
    private val snippet = AppCompatTextView(context)
    private val rowPadding: Int

    init {
        // Vertical padding that centres one list-row text line inside the 46dp minimum row height
        // without shrinking the text.
        val textProbe = AppCompatTextView(context)
        // The probe uses the same type token as the title, so its font metrics match the line the
        // padding is meant to centre.
        textProbe.applyHarpType(Tokens.Font.listRow)
        // Ascent is negative, so descent minus ascent is the positive glyph height in px; leading
        // adds the inter-line gap.
        val textHeight = textProbe.paint.fontMetrics.let { metrics ->
            metrics.descent - metrics.ascent + metrics.leading
        }
        val metricDensity = resources.displayMetrics.density
        // Padding is computed in dp, then converted. Example: a 20dp line gives (46 - 20) / 2 =
        // 13dp above and below. A line taller than 46dp clamps to 0 rather than going negative.
        rowPadding = sidebarDp(
            max(((46f - textHeight / metricDensity) / 2f), 0f)
        )

        id = R.id.sidebar_row
        minimumHeight = sidebarDp(46f)
        isClickable = true
        isFocusable = true
        val gutter = sidebarDp(8f)
        addView(
            content,
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT).apply {
                marginStart = gutter
                marginEnd = gutter
            }
        )
        content.setPadding(
            sidebarDp(14f),
            rowPadding,
            sidebarDp(14f),
            rowPadding
        )
        // Zero-sized until render; renderLeading replaces these params with per-kind size and gap.
        content.addView(leading, LinearLayout.LayoutParams(0, 0))
        // Zero width with weight 1 gives the text column whatever width the leading glyph leaves.
        content.addView(textColumn, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        title.applyHarpType(Tokens.Font.listRow)
        // Without font padding the line's height follows the ascent/descent metrics used for
        // rowPadding above.
        title.includeFontPadding = false
        title.setTextColor(Tokens.Color.textPrimary.resolve(context))
        title.maxLines = 1
        title.ellipsize = TextUtils.TruncateAt.END
        // The weighted title is measured after the wrap-content badge, so a long title ellipsizes
        // while the badge keeps its full width.
        titleRow.addView(title, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        badge.applyHarpType(Tokens.Font.caption)
        badge.includeFontPadding = false
        badge.setTextColor(Tokens.Color.badgeImportedText.resolve(context))
        badge.maxLines = 1
        badge.ellipsize = TextUtils.TruncateAt.END
        titleRow.addView(badge, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        textColumn.addView(titleRow, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        snippet.applyHarpType(Tokens.Font.footnote)
        snippet.includeFontPadding = false
        snippet.setTextColor(Tokens.Color.textSecondary.resolve(context))
        snippet.maxLines = 2
        snippet.ellipsize = TextUtils.TruncateAt.END
        textColumn.addView(snippet, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    /** Apply a fully-derived row model. Renders exactly (no derivation/recompute here). */
    fun render(model: SidebarRowModel) {
        title.text = model.title

        // Badge: style and color come from the model.
        badge.applyHarpType(model.badgeStyle)
        // Style and colour are reapplied on every render because the same view can be rendered
        // again with a model using a different badge style.
        badge.setTextColor(model.badgeColor.resolve(context))
        renderBadge(model.badge)

        // Second line (null hides, never reserves space).
        renderSnippet(model.snippet)

        // Leading glyph (per-kind content + visibility).
        renderLeading(model.leading)

        // Selected state carries the checked flag for accessibility, since the leading glyph is
        // hidden from accessibility.
        isSelected = model.checkedForAccessibility
        contentDescription = model.accessibilityDescription

        // Pressed/highlighted background; recreating the same drawable is visually stable.
        content.background = rowBackground(model.highlighted)
    }

    private fun renderBadge(text: String?) {
        if (text != null) {
            badge.visibility = View.VISIBLE
            badge.text = text
            // A visible badge keeps an 8dp gap from the title.
            badge.layoutParams = (badge.layoutParams as LinearLayout.LayoutParams).apply {
                marginStart = sidebarDp(8f)
            }
        } else {
            badge.visibility = View.GONE
        }
    }

    private fun renderSnippet(text: String?) {
        if (text != null) {
            snippet.visibility = View.VISIBLE
            snippet.text = text
            snippet.layoutParams = (snippet.layoutParams as LinearLayout.LayoutParams).apply {
                topMargin = sidebarDp(2f)
            }
        } else {
            // A null second line must not leave residual blank height (Gone, not Invisible).
            snippet.visibility = View.GONE
        }
    }

    private fun renderLeading(leadingKind: SidebarRowLeading?) {
        if (leadingKind == null) {
            leading.visibility = View.GONE
            return
        }
        leading.visibility = View.VISIBLE
        // Per-kind fixed geometry: multi-select check 20dp with an 11dp gap before the title;
        // pinned pin 11dp and plain symbol 17dp, both with an 8dp gap.
        val size: Float
        val gap: Float
        when (leadingKind) {
            is SidebarRowLeading.Selection -> {
                size = 20f
                gap = 11f
            }
            SidebarRowLeading.Pinned -> {
                size = 11f
                gap = 8f
            }
            is SidebarRowLeading.Symbol -> {
                size = 17f
                gap = 8f
            }
        }
        val sizePx = sidebarDp(size)
        // New params on every render because the size and gap change with the kind when the view
        // is rendered again.
        leading.layoutParams = LinearLayout.LayoutParams(sizePx, sizePx).apply {
            marginEnd = sidebarDp(gap)
        }
        when (leadingKind) {
            is SidebarRowLeading.Selection -> {
                leading.setImageResource(
                    if (leadingKind.checked) Icon.SelectionOn.drawable else Icon.SelectionOff.drawable
                )
                val color = if (leadingKind.checked) Tokens.Color.tint else Tokens.Color.selectionRing
                leading.imageTintList = ColorStateList.valueOf(color.resolve(context))
            }
            SidebarRowLeading.Pinned -> {
                leading.setImageResource(Icon.PinFill.drawable)
                leading.imageTintList = ColorStateList.valueOf(Tokens.Color.textTertiary.resolve(context))
            }
            is SidebarRowLeading.Symbol -> {
                leading.setImageResource(leadingKind.icon.drawable)
                leading.imageTintList = ColorStateList.valueOf(Tokens.Color.iconMuted.resolve(context))
            }
        }
    }

    /** Pressed or highlighted rows fill with bg.muted; transparent otherwise. */
    private fun rowBackground(highlighted: Boolean): GradientDrawable {
        val hover = Tokens.Color.bgMuted.resolve(context)
        return GradientDrawable().apply {
            cornerRadius = sidebarDpF(10f)
            // The first matching state wins and the empty set matches everything, so the pressed
            // entry must stay first. A highlighted row keeps the hover colour in both states.
            color = ColorStateList(
                arrayOf(intArrayOf(android.R.attr.state_pressed), intArrayOf()),
                intArrayOf(hover, if (highlighted) hover else Color.TRANSPARENT)
            )
        }
    }

}

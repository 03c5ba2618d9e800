/*
 * Turns a header row and body rows of inline runs into a scrollable table made of real text views.
 * All the work happens in init, in a fixed order: count the columns, render every cell to a
 * Spannable with AttributedRenderer.paragraph, measure those texts to size each column, then build
 * nested LinearLayouts of cell views. Header cells are bolded and shaded. Taps on clickable spans
 * in the cells reach the link and citation callbacks through LinkMovementMethod.
 */
package app.harp.rendering

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.text.Layout
import android.text.Spannable
import android.text.StaticLayout
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import app.harp.designsystem.Tokens
import app.harp.rendering.model.InlineRun
import app.harp.rendering.model.InlineStyle
import app.harp.rendering.model.ParagraphKind
import kotlin.math.ceil

/**
 * A table built from real views: one row of cell views per table row, with
 * content-sized columns, all inside a single horizontal scroller.
 */
internal class TableBlockView(
    context: Context,
    header: List<List<InlineRun>>,
    rows: List<List<List<InlineRun>>>,
    private val appearance: RenderStyle,
    private val onLink: (String) -> Unit,
    private val onCitation: (Int) -> Unit,
) : HorizontalScrollView(context) {
    /**
     * Horizontal padding on each side of a cell, so a column's width includes it twice (pad shl
     * 1): 12dp becomes 24dp.
     */
    private val pad = appearance.dpInt(12f)
    private val minColWidth = appearance.dpInt(80f)
    /**
     * Caps column width. Text is wrapped at this cap minus both paddings, so with 240 and 12 the
     * wrap width is 216dp.
     */
    private val maxColWidth = appearance.dpInt(240f)
    private val cellPaddingV = appearance.dpInt(8f)

    /**
     * Pairs a row's cells with whether it is the header, which decides bolding and shading.
     */
    private data class TableRow(
        val cells: List<List<InlineRun>>,
        val header: Boolean,
    )

    init {
        // The whole table is one horizontal scroller inside a rounded, outlined card.
        isHorizontalScrollBarEnabled = false
        // Stretches the table to the scroller's width when its columns are narrower than the
        // viewport.
        isFillViewport = true
        background =
            GradientDrawable().apply {
                cornerRadius = appearance.dp(14f)
                setColor(Color.TRANSPARENT)
                setStroke(1, appearance.color(Tokens.Color.borderDefault))
            }
        // Clips the children to the rounded background outline, so shaded header cells stay inside
        // the corners.
        clipToOutline = true

        // The column count is the widest of the header and every body row. Shorter rows are padded
        // with empty cells, and with no cells anywhere it is 0.
        val columns = maxOf(header.size, rows.maxOfOrNull { it.size } ?: 0)
        val tableRows = buildList {
            // The header row is always added first, even when it is empty, so tableRows is never
            // empty.
            add(TableRow(header, header = true))
            rows.forEach { row -> add(TableRow(row, header = false)) }
        }
        // Indexed as [row][column] in tableRows order. Example: a cell measuring 50 plus 24 of
        // padding gives 74, which the clamp raises to 80.
        val cellTexts = tableRows.map { row ->
            (0 until columns).map { column ->
                cellText(row.cells.getOrElse(column) { emptyList() }, row.header)
            }
        }
        // Each column is as wide as its widest cell plus padding, clamped to [minColWidth, maxColWidth].
        val contentWidths = (0 until columns).map { column ->
            minOf(
                maxColWidth,
                maxOf(
                    minColWidth,
                    cellTexts.maxOf { measureTextWidth(it[column], maxColWidth - (pad shl 1)) } + (pad shl 1),
                ),
            )
        }

        val tableView = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            tableRows.forEachIndexed { rowIndex, row ->
                addView(
                    LinearLayout(context).apply {
                        orientation = LinearLayout.HORIZONTAL
                        // Each cell gets its column's fixed width and matches the row's height, so
                        // cells with different line counts still line up in the grid.
                        repeat(columns) { column ->
                            addView(
                                AppCompatTextView(context).apply {
                                    text = cellTexts[rowIndex][column]
                                    includeFontPadding = false
                                    setPadding(pad, cellPaddingV, pad, cellPaddingV)
                                    gravity = Gravity.TOP or Gravity.START
                                    // Sends taps on clickable spans in the cell text to their
                                    // handlers.
                                    movementMethod = LinkMovementMethod.getInstance()
                                    setBackgroundColor(
                                        if (row.header) appearance.color(Tokens.Color.bgSubtle) else Color.TRANSPARENT,
                                    )
                                    setLineSpacing(0f, 1f)
                                    setTextColor(appearance.color(Tokens.Color.textPrimary))
                                },
                                LinearLayout.LayoutParams(contentWidths[column], ViewGroup.LayoutParams.MATCH_PARENT),
                            )
                        }
                    },
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT),
                )
            }
        }
        addView(tableView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    /**
     * Header runs get bold added to their existing style before rendering.
     */
    private fun cellText(runs: List<InlineRun>, header: Boolean): Spannable =
        AttributedRenderer.paragraph(
            ParagraphKind.Body,
            if (header) runs.map { it.copy(style = it.style + InlineStyle.bold) } else runs,
            appearance,
            0,
            false,
            Layout.Alignment.ALIGN_NORMAL,
            onLink,
            onCitation,
        )

    /**
     * Wraps the text at availableWidth and returns its widest line, rounded up. Empty text
     * measures 0.
     */
    private fun measureTextWidth(text: Spannable, availableWidth: Int): Int {
        if (text.isEmpty()) return 0
        // The body font token supplies the base typeface and size for measuring.
        val resolvedFont = appearance.font(Tokens.Font.body)
        val paint =
            TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                typeface = resolvedFont.typeface
                textSize = resolvedFont.sizePx
            }
        val layout =
            StaticLayout.Builder.obtain(text, 0, text.length, paint, availableWidth)
                .setIncludePad(false)
                .build()
        // Takes the widest line rather than the layout width, so a short cell is not charged the
        // full wrap width.
        return (0 until layout.lineCount)
            .maxOfOrNull { layout.getLineWidth(it) }
            ?.let { ceil(it).toInt() }
            ?: 0
    }
}

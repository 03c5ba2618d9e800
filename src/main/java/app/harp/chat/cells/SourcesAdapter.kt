/*
 * Binds a list of search results to link rows in a RecyclerView, highlighting at most one row and
 * passing taps to onOpen. The highlighted position is found once at construction, so binding only
 * compares positions. Separator draws inset hairlines below every row except the last.
 */
package app.harp.chat.cells

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import app.harp.designsystem.Tokens
import app.harp.domain.SearchResult

/**
 * Adapter for the sources link list — one [SourcesRowView] per [SearchResult]. The highlighted
 * row resolves to an index once so every ViewHolder answers O(1).
 */
internal class SourcesAdapter(
    private val context: Context,
    private val results: List<SearchResult>,
    highlightURL: String?,
    private val onOpen: (String) -> Unit,
) : RecyclerView.Adapter<SourcesAdapter.RowHolder>() {

    /**
     * Is -1 when no result's url equals highlightURL, so no row is highlighted; with duplicate
     * urls only the first match is highlighted.
     */
    private val highlightIndex: Int = results.indexOfFirst { it.url == highlightURL }

    override fun getItemCount(): Int = results.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowHolder =
        RowHolder(SourcesRowView(context))

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        holder.row.bind(results[position], highlighted = position == highlightIndex, onOpen = onOpen)
    }

    public class RowHolder(val row: SourcesRowView) : RecyclerView.ViewHolder(row)

    /**
     * Hairline separators between link rows, inset from both edges; none is drawn under the
     * last row.
     */
    class Separator(context: Context) : RecyclerView.ItemDecoration() {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = context.colorOf(Tokens.Color.separatorHairline)
            strokeWidth = 1f
        }
        /**
         * The start inset is the body size value plus 28, in dp; a size of 17 gives 45 dp.
         */
        private val start =
            context.dpCell(Tokens.Font.body.sizeSp + 16f + 12f)
        private val end = context.dpCell(16f)

        override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            for (i in 0 until parent.childCount) {
                val child = parent.getChildAt(i)
                val pos = parent.getChildAdapterPosition(child)
                // Skips children with no adapter position, such as views being removed, and the
                // last item. With 3 items, lines are drawn under positions 0 and 1.
                if (pos == RecyclerView.NO_POSITION || pos >= state.itemCount - 1) continue
                // The line sits on the child's bottom edge, drawn beneath the rows.
                val y = child.bottom.toFloat()
                canvas.drawLine(start.toFloat(), y, (parent.width - end).toFloat(), y, paint)
            }
        }
    }
}

package app.harp.composer.attach

import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.RecyclerView

/** A fixed gap of [gapPx] between neighbouring items of a horizontal list, none before the first. */
class HorizontalGapDecoration(private val gapPx: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position > 0) {
            if (parent.layoutDirection == View.LAYOUT_DIRECTION_RTL) outRect.right = gapPx else outRect.left = gapPx
        }
    }
}

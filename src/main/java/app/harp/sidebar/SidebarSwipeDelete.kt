/*
 * Implements swipe-left-to-delete for sidebar rows as an ItemTouchHelper callback.
 * getMovementFlags allows the left swipe only for conversation rows, and only while canSwipe
 * returns true; other rows get no movement. While the finger is down, onChildDraw paints a
 * danger-coloured rounded strip with a trash icon in the uncovered space, and on release the row
 * snaps back at once. A completed swipe restores the row in place and passes the conversation id
 * to onDelete, so removing it is left to the caller.
 */
package app.harp.sidebar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.harp.designsystem.Icon
import app.harp.designsystem.Tokens
import app.harp.designsystem.resolve
import app.harp.enginecore.SidebarItem
import kotlin.math.min

internal class SidebarSwipeDelete(
    private val context: Context,
    private val adapter: SidebarAdapter,
    private val canSwipe: () -> Boolean,
    private val onDelete: (String) -> Unit
) : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
    private val background = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Tinted once here and reused by every draw; the not-null assertion throws during construction
     * if the drawable cannot be loaded.
     */
    private val icon: Drawable = AppCompatResources.getDrawable(context, Icon.Trash.drawable)!!.also {
        DrawableCompat.setTint(it, Tokens.Color.textInverse.resolve(context))
    }

    /**
     * canSwipe is read each time ItemTouchHelper asks for flags, so a change to it applies to the
     * next gesture without rebuilding this callback.
     */
    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int =
        if (adapter.itemAt(viewHolder.bindingAdapterPosition) is SidebarItem.ConversationRow && canSwipe()) {
            makeMovementFlags(0, ItemTouchHelper.LEFT)
        } else {
            makeMovementFlags(0, 0)
        }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        val index = viewHolder.bindingAdapterPosition
        val item = adapter.itemAt(index)
        // The item is read before the row is reset and rebound, so the swiped row stays in the
        // list until the caller's onDelete changes the data.
        viewHolder.itemView.translationX = 0f
        adapter.notifyItemChanged(index)
        if (item is SidebarItem.ConversationRow) onDelete(item.id)
    }

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean = false

    override fun onChildDraw(
        canvas: Canvas,
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        dX: Float,
        dY: Float,
        actionState: Int,
        isCurrentlyActive: Boolean
    ) {
        val view = viewHolder.itemView
        val item = adapter.itemAt(viewHolder.bindingAdapterPosition)
        // Once the finger lifts, the row snaps straight back instead of animating.
        if (!isCurrentlyActive) {
            // Returning before super skips ItemTouchHelper's own translation, which keeps the
            // recover animation from showing.
            view.translationX = 0f
            view.translationY = 0f
            return
        }
        if (dX < 0f && item is SidebarItem.ConversationRow) {
            val right = view.right.toFloat()
            // Example: with dX of -60px, the strip spans the 60px between right - 60 and the row's
            // right edge.
            val left = right + min(dX, 0f)
            val inset = context.sidebarDpF(8f)
            val radius = context.sidebarDpF(10f)
            background.color = Tokens.Color.statusDanger.resolve(context)
            canvas.drawRoundRect(left, view.top.toFloat(), right, view.bottom.toFloat(), radius, radius, background)
            val iconSize = context.sidebarDp(17f)
            val half = iconSize / 2f
            // The icon's right edge sits the 8dp inset in from the row's right edge; the clip
            // below hides any part the strip has not yet uncovered, so the icon slides into view.
            val iconCenter = right - inset - half
            val top = (view.top + view.bottom) / 2f
            icon.setBounds(
                (iconCenter - half).toInt(),
                (top - half).toInt(),
                (iconCenter + half).toInt(),
                (top + half).toInt()
            )
            canvas.save()
            canvas.clipRect(left, view.top.toFloat(), right, view.bottom.toFloat())
            icon.draw(canvas)
            canvas.restore()
        }
        super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
    }

    /**
     * Together with onMove returning false, rows can never be dragged to reorder.
     */
    override fun isLongPressDragEnabled(): Boolean = false
}

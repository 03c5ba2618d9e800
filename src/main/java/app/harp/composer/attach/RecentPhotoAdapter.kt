package app.harp.composer.attach

import android.graphics.Color
import android.graphics.Outline
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import app.harp.android.R
import app.harp.composer.RecentPhoto
import app.harp.designsystem.Icon
import app.harp.designsystem.Tokens
import app.harp.designsystem.dpPx
import app.harp.designsystem.resolve

import coil3.load

/**
 * The recent-photo strip: square rounded thumbnails, each with a selection mark in its top end
 * corner. A tap reports the photo's id through [onTap].
 */
class RecentPhotoAdapter(private val onTap: (String) -> Unit) : RecyclerView.Adapter<RecentPhotoAdapter.Holder>() {
    private var photos: List<RecentPhoto> = emptyList()
    private var selected: Set<String> = emptySet()

    /** Replaces the list; returns whether it changed. */
    fun submit(next: List<RecentPhoto>): Boolean {
        if (next == photos) return false
        photos = next
        notifyDataSetChanged()
        return true
    }

    /** Marks the photos whose ids are in [ids]; only rows whose mark changes are rebound. */
    fun select(ids: Set<String>) {
        if (ids == selected) return
        val changed = (ids - selected) + (selected - ids)
        selected = ids
        photos.forEachIndexed { index, photo -> if (photo.id in changed) notifyItemChanged(index) }
    }

    override fun getItemCount(): Int = photos.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val context = parent.context
        val size = context.dpPx(Tokens.AttachPanel.thumbSize)
        val radius = context.dpPx(Tokens.AttachPanel.thumbRadius).toFloat()
        val cell = FrameLayout(context).apply {
            layoutParams = RecyclerView.LayoutParams(size, size)
            outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    outline.setRoundRect(0, 0, view.width, view.height, radius)
                }
            }
            clipToOutline = true
            background = GradientDrawable().apply {
                cornerRadius = radius
                setColor(Tokens.Color.tileFill.resolve(context))
            }
        }
        val image = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
        cell.addView(image, FrameLayout.LayoutParams(size, size))
        val markSize = context.dpPx(Tokens.AttachPanel.selectionSize)
        val inset = context.dpPx(Tokens.AttachPanel.selectionIconInset)
        val mark = ImageView(context).apply {
            id = R.id.attach_talk_selection_mark
            setPadding(inset, inset, inset, inset)
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        cell.addView(mark, FrameLayout.LayoutParams(markSize, markSize, Gravity.TOP or Gravity.END).apply {
            val margin = context.dpPx(6f)
            topMargin = margin
            marginEnd = margin
        })
        return Holder(cell, image, mark)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val photo = photos[position]
        val context = holder.itemView.context
        val isSelected = photo.id in selected
        holder.image.load(photo.uri)
        holder.itemView.isSelected = isSelected
        holder.itemView.setOnClickListener { onTap(photo.id) }
        holder.mark.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(if (isSelected) Tokens.Color.fillAccent.resolve(context) else Color.TRANSPARENT)
            setStroke(context.dpPx(Tokens.AttachPanel.selectionBorder), Color.WHITE)
        }
        // An unselected photo shows the empty ring only.
        if (isSelected) holder.mark.setImageResource(Icon.Checkmark.drawable) else holder.mark.setImageDrawable(null)
        holder.mark.setColorFilter(Tokens.Color.textInverse.resolve(context))
    }

    class Holder(view: View, val image: ImageView, val mark: ImageView) : RecyclerView.ViewHolder(view)
}

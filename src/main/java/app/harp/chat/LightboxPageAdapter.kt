/*
 * Supplies one full-screen zoomable page per attachment, decoding the image from disk each time a
 * page is bound. The dialog's drag-progress and dismiss callbacks are handed to every page view.
 */
package app.harp.chat

import android.graphics.BitmapFactory
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.harp.chat.cells.MessageAttachmentThumbnail
import app.harp.enginecore.AttachmentPreviewMachine
import java.io.File

internal class LightboxPageAdapter(
    private val items: List<AttachmentPreviewMachine.Item>,
    private val onDragProgress: (Float) -> Unit,
    private val onDismiss: () -> Unit,
) : RecyclerView.Adapter<LightboxPageAdapter.PageHolder>() {
    class PageHolder(val imageView: ZoomableLightboxImageView) : RecyclerView.ViewHolder(imageView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageHolder {
        /**
         * Every page shares the same two callbacks, so whichever page is dragged drives the single
         * backdrop.
         */
        val imageView = ZoomableLightboxImageView(parent.context, onDragProgress, onDismiss).apply {
            layoutParams = RecyclerView.LayoutParams(-1, -1)
        }
        return PageHolder(imageView)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: PageHolder, position: Int) {
        val item = items[position]
        // Decode at up to twice the larger screen dimension for the full-screen
        // viewer, falling back to a plain decode.
        val maxPixelSize = maxOf(
            holder.imageView.resources.displayMetrics.widthPixels,
            holder.imageView.resources.displayMetrics.heightPixels,
        ) * 2
        // On a 1080 × 2400 screen the cap is 4800 px; if the capped decode yields null, the file
        // is decoded at full size.
        val bitmap = MessageAttachmentThumbnail.decode(File(item.path), maxPixelSize)
            ?: BitmapFactory.decodeFile(item.path)
        holder.imageView.contentDescription = item.file.name
        holder.imageView.setImageBitmap(bitmap)
        // Recycled views may keep a previous page's zoom, so each bind resets it.
        holder.imageView.resetZoom()
    }
}

package app.harp.chat.cells

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider
import androidx.appcompat.widget.AppCompatImageView
import app.harp.designsystem.Haptics
import app.harp.designsystem.Tokens

/**
 * An image attachment thumbnail in a user message: [bitmap] cropped to fill [widthPx] × [heightPx]
 * with rounded corners, announced with the file [name], and opening the preview through [onTap].
 */
internal class MessageAttachmentImageView(
    context: Context,
    bitmap: Bitmap,
    private val widthPx: Int,
    private val heightPx: Int,
    name: String,
    onTap: () -> Unit,
) : AppCompatImageView(context) {
    init {
        setImageBitmap(bitmap)
        scaleType = ScaleType.CENTER_CROP
        setBackgroundColor(context.colorOf(Tokens.Color.bgMuted))
        val radius = context.dpCellF(14f)
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setRoundRect(0, 0, view.width, view.height, radius)
            }
        }
        clipToOutline = true
        contentDescription = context.getString(app.harp.designsystem.R.string.attach_open, name)
        isClickable = true
        isFocusable = true
        setOnClickListener {
            Haptics.light(it)
            onTap()
        }
    }

    /** The thumbnail keeps the size the cell computed for it, whatever the bitmap's own size. */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(widthPx, heightPx)
    }
}

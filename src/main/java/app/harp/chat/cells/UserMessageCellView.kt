/*
 * Builds a right-aligned chat row for a user message: an attachment area, the text bubble and a
 * branch control, stacked vertically with 4dp gaps. bind sorts each attachment into a decoded
 * image preview or a file chip. It lays images out as one sized thumbnail or a grid of 92dp
 * squares, then wires taps, long presses and branch changes to onEvent. onMeasure caps the bubble
 * width before the children measure. The long-press popup is kept in menuPopup and dismissed on
 * rebind, configuration change and detach, so a cell leaves at most one menu open.
 */
package app.harp.chat.cells

import android.content.Context
import android.content.res.Configuration
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.PopupWindow
import app.harp.android.R
import app.harp.chat.MessageCellEvent
import app.harp.chat.MessageRow
import app.harp.chat.applyChatFont
import app.harp.designsystem.Tokens
import app.harp.enginecore.AttachmentPreviewMachine
import app.harp.enginecore.ChatFontSizeMachine
import java.io.File

/** Right-aligned. 12 · 16 padding top/bottom · 20 right · 24 left.
 *  Attachments render above the message bubble. */
internal class UserMessageCellView(context: Context) : LinearLayout(context) {

    /**
     * Receives preview, branch-switch and menu events; while it is null, taps and long presses
     * still run but no events go out.
     */
    var onEvent: ((MessageCellEvent) -> Unit)? = null

    /**
     * Holds the thumbnails, the image grid and the chips; bind hides it when nothing was added.
     */
    private val attachments = LinearLayout(context).apply {
        orientation = VERTICAL
        gravity = Gravity.END
        showDividers = SHOW_DIVIDER_MIDDLE
        dividerDrawable = SpacingDrawable(context.dpCell(4f))
    }
    private val bubble = UserBubbleView(context)
    private val branch = BranchControlView(context)
    /**
     * The open long-press menu, if any; the popup's dismiss callback sets this back to null.
     */
    private var menuPopup: PopupWindow? = null

    init {
        orientation = VERTICAL
        gravity = Gravity.END
        setPadding(context.dpCell(24f), context.dpCell(12f), context.dpCell(20f), context.dpCell(16f))
        showDividers = SHOW_DIVIDER_MIDDLE
        dividerDrawable = SpacingDrawable(context.dpCell(4f))
        bubble.id = R.id.chat_cells_user_bubble
        bubble.textView.id = R.id.chat_cells_user_text
        attachments.id = R.id.chat_cells_user_attachments
        addView(attachments, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(bubble, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(branch, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The cap is set before super.onMeasure so the bubble measures against the width offered
        // in this same pass.
        bubble.maxBubbleWidthPx = CellPresentation.bubbleMaxWidthPx(MeasureSpec.getSize(widthMeasureSpec))
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Closes the menu so it does not stay on screen over the reconfigured layout.
        menuPopup?.dismiss()
        // Reapply the branch control's tuning after the layout pass.
        post { branch.reapplyTuning() }
    }

    override fun onDetachedFromWindow() {
        // Dismissed before detaching so the popup does not outlive the view it is anchored to.
        menuPopup?.dismiss()
        super.onDetachedFromWindow()
    }

    /**
     * Call again whenever the view is reused, because it clears old attachments and replaces
     * listeners. With the default attachmentFile, no disk file is found, so every attachment
     * becomes a chip.
     */
    fun bind(row: MessageRow.User, attachmentFile: (String) -> File? = { null }) {
        data class ImageEntry(val file: AttachmentPreviewMachine.File, val diskFile: File, val pixelSize: Pair<Int, Int>)

        menuPopup?.dismiss()
        bubble.textView.text = row.text
        // Empty text hides the bubble and leaves only attachments.
        bubble.showIf(row.text.isNotEmpty())
        attachments.removeAllViews()
        val images = mutableListOf<ImageEntry>()
        val files = mutableListOf<AttachmentPreviewMachine.File>()
        row.attachments.forEach { a ->
            val file = AttachmentPreviewMachine.File(a.localFileID, a.name, a.mime)
            // An attachment becomes an image entry only if it is an image, has a disk file and
            // yields a pixel size; all others become chips.
            val disk = if (file.isImage) attachmentFile(a.localFileID) else null
            val size = disk?.let { MessageAttachmentThumbnail.pixelSize(it) }
            if (disk != null && size != null) { images += ImageEntry(file, disk, size) } else { files += file }
        }
        // Taken before decoding, so the list still includes images whose decode fails later.
        val imageFiles = images.map { it.file }
        if (images.size == 1) {
            val entry = images[0]
            val (mw, mh) = MessageAttachmentThumbnail.singleDisplaySizeDp(entry.pixelSize.first, entry.pixelSize.second)
            val w = context.dpCell(mw); val h = context.dpCell(mh)
            // The single image is decoded at the larger of its two display edges.
            val img = MessageAttachmentThumbnail.decode(entry.diskFile, maxOf(w, h))
            // On a failed decode the image is placed first among the chips.
            if (img != null) {
                attachments.addView(
                    MessageAttachmentImageView(context, img, w, h, entry.file.name) { onEvent?.invoke(MessageCellEvent.PreviewAttachment(entry.file, imageFiles)) },
                    LayoutParams(w, h),
                )
            } else files.add(0, entry.file)
        } else if (images.size > 1) {
            // With 5 images perRow is 3, giving rows of 3 and 2; with 4 it gives two rows of 2;
            // with 2 it gives one row.
            val cellSize = context.dpCell(92f); val gap = context.dpCell(6f)
            // Rows of up to three images, or two rows of two for four.
            val perRow = if (images.size == 4) 2 else minOf(images.size, 3)
            val grid = LinearLayout(context).apply {
                orientation = VERTICAL
                gravity = Gravity.END
                showDividers = SHOW_DIVIDER_MIDDLE
                dividerDrawable = SpacingDrawable(gap)
            }
            for (rowStart in images.indices step perRow) {
                // The end index is clamped so the last row can be short.
                val rowEntries = images.subList(rowStart, minOf(rowStart + perRow, images.size))
                val row = LinearLayout(context).apply {
                    orientation = HORIZONTAL
                    showDividers = SHOW_DIVIDER_MIDDLE
                    dividerDrawable = SpacingDrawable(gap)
                }
                rowEntries.forEach { entry ->
                    val img = MessageAttachmentThumbnail.decode(entry.diskFile, cellSize)
                    // Images that fail to decode are added after the existing chips.
                    if (img != null) {
                        row.addView(
                            MessageAttachmentImageView(context, img, cellSize, cellSize, entry.file.name) { onEvent?.invoke(MessageCellEvent.PreviewAttachment(entry.file, imageFiles)) },
                            LayoutParams(cellSize, cellSize),
                        )
                    } else files.add(entry.file)
                }
                // A row whose decodes all failed is skipped, and an empty grid is never added.
                if (row.childCount > 0) grid.addView(row, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
            }
            if (grid.childCount > 0) attachments.addView(grid, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        }
        files.forEach { file ->
            attachments.addView(
                AttachmentChipView(context, file.name, file.isImage) {
                    // A chip's preview event carries only its own file, with no image list.
                    onEvent?.invoke(MessageCellEvent.PreviewAttachment(file))
                },
                LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT),
            )
        }
        attachments.showIf(attachments.childCount > 0)
        // Missing branch info passes zero for both index and count.
        branch.configure(row.branch?.index ?: 0, row.branch?.count ?: 0, true)
        // Replaced on each bind so the callback uses this row's messageID.
        branch.onChange = { index -> onEvent?.invoke(MessageCellEvent.SwitchBranch(row.messageID, index)) }
        val open = OnLongClickListener {
            menuPopup = UserMessageMenu.show(context, bubble, row.messageID, onEvent) { menuPopup = null }
            true
        }
        // The same listener goes on the bubble and its text view, so a long press on either opens
        // the menu; returning true consumes the press.
        bubble.setOnLongClickListener(open)
        bubble.textView.setOnLongClickListener(open)
    }

    fun applyChatFont(state: ChatFontSizeMachine.State) {
        // Only the message text is resized; attachments and the branch control keep their sizes.
        bubble.textView.applyChatFont(state, Tokens.Font.body, 1.53f)
    }

    /**
     * Children added without params get wrap-content in both dimensions.
     */
    override fun generateDefaultLayoutParams() = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
}

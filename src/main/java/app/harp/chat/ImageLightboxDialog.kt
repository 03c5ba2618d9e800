/*
 * Builds a full-screen dialog that pages through image attachments, with a backdrop under the
 * pager, share and close buttons in the top corners and a counter pill at the bottom.
 * `currentIndex` is the shared state: the scroll listener moves it once a swipe settles, then
 * refreshes the counter and reports through `onSelect`, and the share action reads it to pick the
 * file. Page drag progress from the adapter drives the backdrop alpha. Page dismissal, the close
 * button and cancelling the dialog all route to `onClose` rather than dismissing the dialog here.
 */
package app.harp.chat

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.FileProvider
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import app.harp.designsystem.HarpButton
import app.harp.designsystem.HarpButtonKind
import app.harp.designsystem.Icon
import app.harp.designsystem.L10n
import app.harp.designsystem.Tokens
import app.harp.designsystem.applyHarpType
import app.harp.designsystem.resolve
import app.harp.enginecore.AttachmentPreviewMachine
import java.io.File
import kotlin.math.roundToInt

// Full-screen image viewer:
//   * dark backdrop that fades while a page is dragged,
//   * horizontal paging between the image attachments
//     (`RecyclerView` + `LinearLayoutManager(HORIZONTAL)` + `PagerSnapHelper`),
//   * each page is its own zoomable image view (`ZoomableLightboxImageView`),
//   * share button and close button in the top corners,
//   * "current / total" counter pill at the bottom when there are multiple
//     images,
//   * dismissing a page, the close button or cancelling the dialog fires `onClose`.
class ImageLightboxDialog(
    context: Context,
    val items: List<AttachmentPreviewMachine.Item>,
    initialIndex: Int,
    private val onSelect: (Int) -> Unit,
    private val onClose: () -> Unit,
) : Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {
    /**
     * Clamped into the valid range: with 3 items an initialIndex of 5 becomes 2 and -1 becomes 0;
     * `coerceAtLeast(0)` keeps the upper bound at 0 for an empty list, since `coerceIn` throws
     * when its max is below its min.
     */
    var currentIndex: Int = initialIndex.coerceIn(0, (items.size - 1).coerceAtLeast(0))
        private set
    private val backdropView: View = View(context)
    private val counterLabel: AppCompatTextView = AppCompatTextView(context)

    init {
        requestWindowFeature(1)
        val root = FrameLayout(context)
        // The backdrop is a separate view beneath the pager, so fading its alpha never fades the
        // images above it.
        backdropView.setBackgroundColor(Tokens.Color.lightboxBackdrop.resolve(context))
        root.addView(backdropView, FrameLayout.LayoutParams(-1, -1))

        val recyclerView = RecyclerView(context).apply {
            layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            // Drag progress maps straight to backdrop alpha: 0 keeps it opaque, 0.4 gives 0.6, and
            // anything past 1 clamps to fully transparent.
            adapter = LightboxPageAdapter(
                items = items,
                onDragProgress = { dragProgress ->
                    // Fade the backdrop as the page is dragged away.
                    backdropView.alpha = (1f - dragProgress).coerceIn(0f, 1f)
                },
                onDismiss = { onClose() },
            )
            // Snapping settles each swipe on one page, so at rest exactly one page is completely
            // visible for the listener to read.
            PagerSnapHelper().attachToRecyclerView(this)
            // The listener is added after this jump, so the initial page is not reported through
            // `onSelect`.
            scrollToPosition(currentIndex)
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    // Acting only at rest skips the pages passed over during a fling.
                    if (newState != RecyclerView.SCROLL_STATE_IDLE) return
                    val lm = recyclerView.layoutManager as LinearLayoutManager
                    // This returns `RecyclerView.NO_POSITION` when no page is fully visible, which
                    // the range check below rejects.
                    val position = lm.findFirstCompletelyVisibleItemPosition()
                    // The inequality check stops a drag that snaps back to the same page from
                    // firing `onSelect` again.
                    if (position in items.indices && position != currentIndex) {
                        currentIndex = position
                        updateCounter()
                        onSelect(position)
                    }
                }
            })
        }
        root.addView(recyclerView, FrameLayout.LayoutParams(-1, -1))

        val insetBase = dp(16f)
        val shareButtonSize = dp(40f)
        val shareButton = HarpButton.make(context, null, Icon.ExportIcon, HarpButtonKind.Standard) {
            shareCurrentImage()
        }.apply {
            contentDescription = L10n.messageShare(context)
        }
        // Share sits top-start and close top-end, both with the same size and inset.
        root.addView(
            shareButton,
            FrameLayout.LayoutParams(shareButtonSize, shareButtonSize, Gravity.TOP or Gravity.START).apply {
                topMargin = insetBase
                marginStart = insetBase
            },
        )

        val closeButton = HarpButton.make(context, null, Icon.Close, HarpButtonKind.Standard) {
            onClose()
        }.apply {
            contentDescription = L10n.settingsClose(context)
        }
        root.addView(
            closeButton,
            FrameLayout.LayoutParams(shareButtonSize, shareButtonSize, Gravity.TOP or Gravity.END).apply {
                topMargin = insetBase
                marginEnd = insetBase
            },
        )

        counterLabel.apply {
            applyHarpType(Tokens.Font.footnote)
            setTextColor(Tokens.Color.lightboxCounterText.resolve(context))
            setPadding(dp(12f), dp(4f), dp(12f), dp(4f))
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                // A radius far larger than half the label's height rounds both ends fully into a
                // pill.
                cornerRadius = dp(999f).toFloat()
                // 192 of 255 leaves the pill about 75% opaque.
                setColor(
                    ColorUtils.setAlphaComponent(
                        Tokens.Color.lightboxCounterBg.resolve(context),
                        192,
                    ),
                )
            }
            // With a single image the pill stays hidden and `updateCounter` never sets its text.
            visibility = if (items.size > 1) View.VISIBLE else View.GONE
        }
        root.addView(
            counterLabel,
            FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply {
                bottomMargin = insetBase
            },
        )
        // Seeds the text before the first swipe, e.g. index 0 of 3 shows "1 / 3".
        updateCounter()

        setContentView(root)
        window?.setLayout(-1, -1)
        // Back presses and other cancels reach the same `onClose` as the close button.
        setOnCancelListener { onClose() }
    }

    /**
     * The guard mirrors the visibility rule above, so a hidden pill is never updated.
     */
    private fun updateCounter() {
        if (items.size > 1) counterLabel.text = "${currentIndex + 1} / ${items.size}"
    }

    private fun shareCurrentImage() {
        // An empty list leaves nothing to share.
        val item = items.getOrNull(currentIndex) ?: return
        // The authority must match a FileProvider declared by the app, and the file must lie under
        // its configured paths or this call throws.
        val uri = FileProvider.getUriForFile(
            context,
            context.packageName + ".fileprovider",
            File(item.path),
        )
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = item.file.mime
            putExtra(Intent.EXTRA_STREAM, uri)
            // Lets the receiving app open the content URI without its own storage access.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(intent, item.file.name))
    }

    /**
     * Rounds to whole pixels: 16 dp at density 2.625 gives 42.
     */
    private fun dp(value: Float): Int =
        (value * context.resources.displayMetrics.density).roundToInt()
}

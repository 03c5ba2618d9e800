/*
 * Builds a tappable chip for an attachment: an icon and a one-line filename sit inside a
 * GlassSurfaceView, and a plain HarpButton covering the whole chip calls onOpen. The row
 * underneath is hidden from accessibility, so the button is the single target, described with the
 * filename. onMeasure caps the chip's width and gives the label whatever width is left after
 * padding, icon and gap. Colours are read once in init and read again in onConfigurationChanged.
 */
package app.harp.chat.cells

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.text.TextUtils
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import app.harp.android.R
import app.harp.designsystem.GlassSurfaceView
import app.harp.designsystem.HarpButton
import app.harp.designsystem.HarpButtonKind
import app.harp.designsystem.Icon
import app.harp.designsystem.Tokens
import app.harp.designsystem.applyHarpType
import app.harp.designsystem.symbolBoxPx
import kotlin.math.min

/// Non-image attachment chip: a glass surface showing a document/photo
/// icon and the filename, whose whole surface opens the file. The icon/label
/// are hidden from accessibility so the overlay button on top takes the taps.
class AttachmentChipView(
    context: Context,
    name: String,
    isImage: Boolean,
    onOpen: () -> Unit,
) : FrameLayout(context) {
    private val label = AppCompatTextView(context)
    private val icon = AppCompatImageView(context)
    private val content = LinearLayout(context)
    /**
     * Sized by symbolBoxPx from the footnote font size, the same type the label uses, so the glyph
     * matches the text height.
     */
    private val iconSizePx: Int = context.symbolBoxPx(Tokens.Font.footnote.sizeSp)
    private val iconGapPx: Int = context.dpCell(8f)

    init {
        content.orientation = LinearLayout.HORIZONTAL
        content.gravity = Gravity.CENTER_VERTICAL
        // NO_HIDE_DESCENDANTS hides this row and both children from accessibility, leaving the
        // overlay button as the only element announced.
        content.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
        content.setPadding(context.dpCell(12f), context.dpCell(8f), context.dpCell(12f), context.dpCell(8f))
        // Documents: the fixed doc glyph; photos: the resolved photo symbol.
        icon.setImageResource(if (isImage) Icon.Photo.drawable else R.drawable.chat_cells_ic_doc)
        icon.imageTintList = ColorStateList.valueOf(context.colorOf(Tokens.Color.textSecondary))
        icon.scaleType = ImageView.ScaleType.FIT_CENTER
        icon.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        content.addView(icon, LinearLayout.LayoutParams(iconSizePx, iconSizePx))

        label.text = name
        label.applyHarpType(Tokens.Font.footnote)
        label.setTextColor(context.colorOf(Tokens.Color.textPrimary))
        label.maxLines = 1
        // Middle truncation keeps both the start of the name and its extension visible.
        label.ellipsize = TextUtils.TruncateAt.MIDDLE
        label.includeFontPadding = false
        val labelParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        )
        labelParams.marginStart = iconGapPx
        content.addView(label, labelParams)

        // The glass surface is added before the button, so the button draws above it and gets the
        // touches.
        addView(
            GlassSurfaceView(context, 10f).apply { contentView.addView(content, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)) },
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT),
        )
        // MATCH_PARENT makes the button cover the whole chip, so a tap anywhere on it calls
        // onOpen.
        val tap = HarpButton.make(context, kind = HarpButtonKind.Plain, onClick = onOpen)
        tap.contentDescription = context.getString(app.harp.designsystem.R.string.attach_open, name)
        addView(tap, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val maxWidth = context.dpCell(240f)
        // An UNSPECIFIED parent gets the full 240dp cap. Otherwise the parent's limit is used if
        // it is smaller, e.g. a 300px limit against a 480px cap gives 300.
        val cap = if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) maxWidth
        else min(MeasureSpec.getSize(widthMeasureSpec), maxWidth)
        // At density 2 and a 300px cap, the label gets 300 − 24 − 24 − iconSizePx − 16.
        // coerceAtLeast(0) keeps a very narrow parent from producing a negative max width.
        label.maxWidth = (cap - content.paddingLeft - content.paddingRight - iconSizePx - iconGapPx).coerceAtLeast(0)
        // AT_MOST lets a short filename shrink-wrap instead of always filling the cap.
        super.onMeasure(MeasureSpec.makeMeasureSpec(cap, MeasureSpec.AT_MOST), heightMeasureSpec)
    }

    /**
     * The tint and text colour were resolved only once in init, so they are resolved again here to
     * pick up values for the new configuration.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        icon.imageTintList = ColorStateList.valueOf(context.colorOf(Tokens.Color.textSecondary))
        label.setTextColor(context.colorOf(Tokens.Color.textPrimary))
    }
}

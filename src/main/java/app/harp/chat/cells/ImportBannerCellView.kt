/*
 * Draws a row with a centered footnote label between two 1px hairlines that stretch to fill the
 * remaining width. The banner kind passed to bind chooses the label text. The colors come from
 * design tokens when the view is built and are read again after every configuration change. Before
 * the normal LinearLayout pass, onMeasure caps the label's width so the hairlines and their
 * margins keep room.
 */
package app.harp.chat.cells

import android.content.Context
import android.content.res.Configuration
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import app.harp.android.R
import app.harp.designsystem.L10n
import app.harp.designsystem.Tokens
import app.harp.designsystem.applyHarpType

class ImportBannerCellView(context: Context) : LinearLayout(context) {
    private val label = AppCompatTextView(context).apply {
        applyHarpType(Tokens.Font.footnote)
        setTextColor(context.colorOf(Tokens.Color.textTertiary))
        gravity = Gravity.CENTER
        textAlignment = View.TEXT_ALIGNMENT_CENTER
        includeFontPadding = false
    }
    private val leftLine = View(context).apply {
        setBackgroundColor(context.colorOf(Tokens.Color.separatorHairline))
    }
    private val rightLine = View(context).apply {
        setBackgroundColor(context.colorOf(Tokens.Color.separatorHairline))
    }

    init {
        id = R.id.chat_cells_import_banner
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val horizontalPadding = context.dpCell(24f)
        val topPadding = context.dpCell(12f)
        setPadding(horizontalPadding, topPadding, horizontalPadding, context.dpCell(8f))
        val lineGap = context.dpCell(12f)
        // Both lines use width 0 with weight 1, so they split whatever the label leaves over in
        // equal parts. The height of 1 is raw pixels, not dp.
        addView(leftLine, LayoutParams(0, 1, 1f).apply { marginEnd = lineGap })
        addView(label, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(rightLine, LayoutParams(0, 1, 1f).apply { marginStart = lineGap })
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The colors are otherwise fixed at construction, so without this the banner keeps the
        // previous configuration's token colors.
        label.setTextColor(context.colorOf(Tokens.Color.textTertiary))
        val separator = context.colorOf(Tokens.Color.separatorHairline)
        leftLine.setBackgroundColor(separator)
        rightLine.setBackgroundColor(separator)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val insets = paddingLeft + paddingRight
        val gaps = context.dpCell(12f) * 2
        val horizontalPadding = context.dpCell(24f) * 2
        // For example, with dpCell(24)=48 and dpCell(12)=24 and a width of 400: insets 96, gaps 48
        // and horizontalPadding 96 leave a max width of 160. Narrower widths clamp to 0 instead of
        // going negative.
        label.maxWidth = (width - insets - gaps - horizontalPadding).coerceAtLeast(0)
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    fun bind(kind: ImportBannerKind) {
        label.text = when (kind) {
            ImportBannerKind.SharedLink -> L10n.messageImportedBanner(context)
            ImportBannerKind.Archive -> L10n.messageImportedArchive(context)
        }
    }
}

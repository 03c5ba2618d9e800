/*
 * Builds one row of the sources list: a globe icon beside a vertical column holding a title and a
 * secondary line. The view tree is assembled once in init, and bind refills text, highlight and
 * tap handling, so a recycled row can be rebound to another result.
 */
package app.harp.chat.cells

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.text.TextUtils
import android.view.Gravity
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import app.harp.designsystem.Icon
import app.harp.designsystem.Tokens
import app.harp.designsystem.applyHarpType
import app.harp.domain.SearchResult

/**
 * One row of [SourcesSheet]: a full-width clickable row — globe icon, title, `site · snippet` line;
 * the highlighted (tapped) source tints its background. Tapping passes the URL to the bound callback.
 */
@SuppressLint("ViewConstructor")
internal class SourcesRowView(context: Context) : LinearLayout(context) {
    /**
     * The title is capped at two lines with an end ellipsis, so a long title cannot make the row
     * grow without limit.
     */
    private val title =
        AppCompatTextView(context).apply {
            applyHarpType(Tokens.Font.callout)
            setTextColor(context.colorOf(Tokens.Color.textPrimary))
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
            includeFontPadding = false
        }
    private val secondary =
        AppCompatTextView(context).apply {
            applyHarpType(Tokens.Font.footnote)
            setTextColor(context.colorOf(Tokens.Color.textSecondary))
            // The secondary line comes from SourcesText.secondaryLine, for example "example.org ·
            // snippet", and may wrap to three lines before it is cut off.
            maxLines = 3
            ellipsize = TextUtils.TruncateAt.END
            includeFontPadding = false
        }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(context.dpCell(16f), context.dpCell(12f), context.dpCell(16f), context.dpCell(12f))

        addView(
            AppCompatImageView(context).apply {
                setImageResource(Icon.Globe.drawable)
                // The icon is sized from the body font size in dp, so it scales along with the
                // body text.
                imageTintList =
                    ColorStateList.valueOf(context.colorOf(Tokens.Color.textTertiary))
                // The icon is decorative, so screen readers read only the two labels.
                importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
            },
            LayoutParams(
                context.dpCell(Tokens.Font.body.sizeSp),
                context.dpCell(Tokens.Font.body.sizeSp),
            ),
        )
        addView(
            LinearLayout(context).apply {
                orientation = VERTICAL
                addView(title, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
                addView(
                    secondary,
                    LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                        topMargin = context.dpCell(2f)
                    },
                )
            },
            LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply {
                // A zero width with weight 1 gives the text column the width left after the icon
                // and the 12dp gap, which is what lets both labels ellipsize.
                marginStart = context.dpCell(12f)
            },
        )
    }

    /**
     * Fill the row. The tap target is the whole row, not the labels.
     */
    fun bind(
        result: SearchResult,
        highlighted: Boolean,
        onOpen: (String) -> Unit,
    ) {
        title.text = result.title
        secondary.text = SourcesText.secondaryLine(result)
        // Both branches of the background line below set a color, so a rebound row drops any tint
        // from a previously highlighted result.
        isSelected = highlighted
        // Selected rows get a persistent muted tint.
        setBackgroundColor(if (highlighted) context.colorOf(Tokens.Color.bgMuted) else android.graphics.Color.TRANSPARENT)
        isClickable = true
        isFocusable = true
        // Each bind replaces the listener, so a recycled row opens only its current result's URL.
        setOnClickListener { onOpen(result.url) }
    }
}

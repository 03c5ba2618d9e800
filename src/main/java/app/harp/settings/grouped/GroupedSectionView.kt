package app.harp.settings.grouped

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import app.harp.designsystem.Tokens

/**
 * Grouped-inset **container**: optional caption header, the rounded-rect
 * card holding [GroupedRowView] children with separators on all but the
 * last row, and an optional footer. All colors route through
 * `app.harp.designsystem.Tokens`.
 */
class GroupedSectionView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : LinearLayout(context, attrs, defStyleAttr) {

    init {
        orientation = VERTICAL
    }

    fun bind(model: GroupedSectionModel) {
        // Every bind rebuilds the whole section from the model. Rebinding replaces the header,
        // card and footer instead of appending.
        removeAllViews()

        // Header — footnote type, tertiary; absent → no header slot.
        model.title?.let { title ->
            addView(label(title, Tokens.Color.textTertiary).apply {
                layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                    marginStart = dp(16f)
                    marginEnd = dp(16f)
                    bottomMargin = dp(8f)
                }
            })
        }

        // Card — rounded rectangle on bg-grouped-card with a hairline stroke.
        val card = LinearLayout(context).apply {
            orientation = VERTICAL
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = dp(24f).toFloat()
                setColor(color(Tokens.Color.bgGroupedCard))
                // 0.5 dp at density 3 gives 1.5 + 0.5 = 2 px, and at density 2 gives 1 px.
                setStroke(dp(0.5f), color(Tokens.Color.separatorList))
            }
            // The outline comes from the GradientDrawable background. Row backgrounds and pressed
            // states are clipped to the 24 dp rounded corners instead of drawing square over them.
            clipToOutline = true
        }

        // The profile is always the first child of the card, above every row.
        model.profile?.let { profile ->
            card.addView(
                GroupedProfileView(context).apply { bind(profile) },
                LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT),
            )
            // Separator only when rows follow.
            if (model.rows.isNotEmpty()) card.addView(profileSeparator())
        }
        // With an empty row list the card is still added, holding only the profile if one is set.
        model.rows.forEachIndexed { index, row ->
            val rowView = GroupedRowView(context).apply {
                bind(row)
                // Separator on all but the last row.
                showsSeparator = index != model.rows.lastIndex
            }
            card.addView(rowView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }
        addView(card, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        // Footer — footnote type, tertiary; absent → no footer slot.
        model.footer?.let { footer ->
            addView(label(footer, Tokens.Color.textTertiary).apply {
                layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                    marginStart = dp(16f)
                    marginEnd = dp(16f)
                    topMargin = dp(8f)
                }
            })
        }
    }

    /**
     * Hairline between the [GroupedProfileView] row and the rows that
     * follow, inset 16 dp from the start.
     */
    private fun profileSeparator(): View = View(context).apply {
        // This is inset 16 dp, unlike the 50 dp inset of separators between rows.
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, HAIRLINE_PX).apply {
            marginStart = dp(16f)
        }
        setBackgroundColor(color(Tokens.Color.separatorList))
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    private fun label(text: CharSequence, token: Tokens.SemanticColor): TextView = TextView(context).apply {
        this.text = text
        maxLines = Int.MAX_VALUE
        textSize = Tokens.Font.footnote.sizeSp
        typeface = Typeface.create("sans-serif", Typeface.NORMAL)
        setTextColor(color(token))
        // Keeps the default font padding so caption line height matches other TextViews using the
        // footnote size.
        includeFontPadding = true
    }

    private fun color(token: Tokens.SemanticColor): Int = ContextCompat.getColor(context, token.res)

    private fun dp(value: Float): Int =
        (value * resources.displayMetrics.density + 0.5f).toInt()

    private companion object {
        /** Hairline thickness in device pixels. */
        const val HAIRLINE_PX = 1
    }
}

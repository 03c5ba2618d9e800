/*
 * Shows a centered vertical column with the Harp mark above a greeting. It uses 24dp side padding,
 * a 44dp mark and a 16dp gap under the mark. The greeting ID is chosen once when the view is
 * built, and its text is looked up by the ID's key. Sizes are rounded to whole pixels by dpCell;
 * for example, 24dp at density 2.75 gives 66.5, which truncates to 66.
 */
package app.harp.chat.cells

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import app.harp.android.R
import app.harp.designsystem.HarpMarkView
import app.harp.designsystem.L10n
import app.harp.designsystem.Tokens
import app.harp.designsystem.applyHarpType
import app.harp.enginecore.EmptyGreetingCatalog
import app.harp.enginecore.EmptyGreetingID

/**
 * An empty conversation: the Harp mark over a greeting, by default picked from
 * [EmptyGreetingCatalog].
 */
class EmptyStateCellView(context: Context, greeting: EmptyGreetingID = EmptyGreetingCatalog.pick()) : LinearLayout(context) {

    init {
        id = R.id.chat_cells_empty
        orientation = VERTICAL
        gravity = Gravity.CENTER
        setPadding(context.dpCell(24f), 0, context.dpCell(24f), 0)

        val markSize = context.dpCell(44f)
        addView(
            HarpMarkView(context),
            LinearLayout.LayoutParams(markSize, markSize).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                bottomMargin = context.dpCell(16f)
            },
        )
        addView(AppCompatTextView(context).apply {
            text = L10n.chatEmptyGreeting(
                context,
                greeting.key,
            )
            applyHarpType(Tokens.Font.title)
            setTextColor(context.colorOf(Tokens.Color.textPrimary))
            gravity = Gravity.CENTER
            // Centers the lines within the full-width text view, while gravity alone does not
            // cover text alignment.
            textAlignment = TEXT_ALIGNMENT_CENTER
            includeFontPadding = false
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }
}

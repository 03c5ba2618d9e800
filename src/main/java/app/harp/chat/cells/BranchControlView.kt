/*
 * Shows a "position of count" label between previous and next chevron buttons for moving between
 * branches, and reports each tap as a step of −1 or +1 through onChange. configure hides the whole
 * control when there are fewer than two branches, formats the label and enables or dims each
 * button. It uses the CellPresentation rules to decide this. reapplyTuning re-reads the label
 * colour, button descriptions and icon tint; applyTuning also runs when each button is created.
 */
package app.harp.chat.cells

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import app.harp.android.R
import app.harp.designsystem.HarpButton
import app.harp.designsystem.HarpButtonKind
import app.harp.designsystem.HarpButtonSpec
import app.harp.designsystem.Icon
import app.harp.designsystem.Tokens
import app.harp.designsystem.applyHarpType

class BranchControlView(context: Context) : LinearLayout(context) {
    /**
     * Receives −1 from previous and +1 from next. Taps do nothing while it is null.
     */
    var onChange: ((Int) -> Unit)? = null

    private val label: TextView = AppCompatTextView(context).apply {
        id = R.id.chat_cells_branch_label
        applyHarpType(Tokens.Font.caption)
        setTextColor(context.colorOf(Tokens.Color.textSecondary))
        gravity = Gravity.CENTER
    }

    private val previous = branchButton(Icon.ChevronLeft, R.string.chat_cells_branch_previous, -1).apply {
        id = R.id.chat_cells_branch_previous
    }

    private val next = branchButton(Icon.ChevronRight, R.string.chat_cells_branch_next, 1).apply {
        id = R.id.chat_cells_branch_next
    }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        addView(previous)
        addView(label)
        addView(next)
    }

    /**
     * tunedHarpButton receives a lambda that runs applyTuning with this button's description
     * resource.
     */
    private fun branchButton(icon: Icon, contentDescriptionResId: Int, delta: Int): HarpButton =
        tunedHarpButton(
            context,
            HarpButtonSpec(kind = HarpButtonKind.Plain, icon = icon, iconSizeDp = Tokens.Font.caption.sizeSp),
        ) { button -> applyTuning(button, contentDescriptionResId) }.apply {
            // onChange is read at click time, so it can be assigned after construction.
            setOnClickListener { onChange?.invoke(delta) }
        }

    /**
     * Re-applies the label colour and the buttons' descriptions and icon tint.
     */
    fun reapplyTuning() {
        label.setTextColor(context.colorOf(Tokens.Color.textSecondary))
        applyTuning(previous, R.string.chat_cells_branch_previous)
        applyTuning(next, R.string.chat_cells_branch_next)
    }

    private fun applyTuning(button: HarpButton, contentDescriptionResId: Int) {
        button.contentDescription = context.getString(contentDescriptionResId)
        button.tintIcon(context.colorOf(Tokens.Color.textSecondary))
    }

    fun configure(index: Int, count: Int, enabled: Boolean) {
        // With a single branch the control is GONE and takes no layout space.
        visibility = if (count >= 2) View.VISIBLE else View.GONE
        // index is zero-based and shown one-based, e.g. index 0 with count 3 fills the string with
        // 1 and 3.
        label.text = context.getString(R.string.chat_cells_branch_position, index + 1, count)
        val previousEnabled = CellPresentation.previousBranchEnabled(index, count, enabled)
        val nextEnabled = CellPresentation.nextBranchEnabled(index, count, enabled)
        previous.isEnabled = previousEnabled
        next.isEnabled = nextEnabled
        // Disabled buttons are dimmed to 35% opacity. For example, index 2 of 3 enables previous
        // and dims next.
        previous.alpha = if (previousEnabled) 1f else 0.35f
        next.alpha = if (nextEnabled) 1f else 0.35f
    }

}

/*
 * Builds a modal alert dialog: a card with an optional title and message above a row of one or two
 * buttons, centered in a padded frame on a full-width window with a transparent background. All of
 * the building happens in init, so the dialog is ready to show once it is constructed. Each button
 * dismisses the dialog first and then runs its own callback.
 */
package app.harp.settings.grouped

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import app.harp.designsystem.HarpButton
import app.harp.designsystem.HarpButtonKind
import app.harp.designsystem.Tokens

/** iOS `.alert` — a Dialog skinned to the glass tokens + HarpButton row. */
class HarpAlertDialog(
    context: Context,
    title: String?,
    message: String?,
    positive: String,
    negative: String? = null,
    destructive: Boolean = false,
    private val onPositive: () -> Unit = {},
    private val onNegative: () -> Unit = {},
) : Dialog(context) {

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        val card = card(context).apply {
            if (title != null) addView(label(context, title, Tokens.Font.headline, Tokens.Color.textPrimary))
            if (message != null) addView(
                label(context, message, Tokens.Font.callout, Tokens.Color.textSecondary).apply {
                    layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                        // The 8dp gap applies only when a title sits above the message, so a
                        // message-only alert starts flush with the top of the card.
                        topMargin = if (title == null) 0 else context.dp(8f)
                    }
                },
            )

            val row = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                    topMargin = context.dp(16f)
                }
            }
            // Both buttons get zero width and weight 1, so they split the row evenly; with no
            // negative button, the positive button fills the row alone.
            if (negative != null) {
                row.addView(
                    HarpButton.make(context, negative, kind = HarpButtonKind.Plain) { dismiss(); onNegative() },
                    LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f),
                )
            }
            // The destructive flag changes only the positive button's kind, from Prominent to
            // Destructive.
            val btn = HarpButton.make(context, positive, kind = if (destructive) HarpButtonKind.Destructive else HarpButtonKind.Prominent) {
                dismiss(); onPositive()
            }
            row.addView(btn, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                // The start margin is added only when a negative button sits to its left.
                if (negative != null) marginStart = context.dp(8f)
            })
            addView(row)
        }

        // Center the card; tapping outside it does not dismiss (iOS alert is not dismissable by scrim).
        val frame = FrameLayout(context).apply {
            // The window is as wide as the screen, so this padding is what keeps the card away
            // from the screen edges.
            setPadding(context.dp(32f), context.dp(32f), context.dp(32f), context.dp(32f))
            addView(card, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
        }
        setContentView(frame)
        // Cancelable is never changed, so the back key can still close the dialog; that path runs
        // neither onPositive nor onNegative.
        setCanceledOnTouchOutside(false)
        // With the window background transparent, only the card's own drawing shows, not a default
        // dialog frame behind the padding.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
    }
}

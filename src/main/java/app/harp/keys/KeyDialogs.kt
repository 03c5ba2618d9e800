/*
 * Builds the key-management dialogs in code: an options bottom sheet, a delete confirmation, a
 * key-entry prompt and a plain error notice. Each public builder runs the same steps: base() makes
 * an untitled Dialog with a transparent window, and a padded FrameLayout root holds one or more
 * GlassSurfaceViews whose content view is given a vertical column by column(). Rows are added with
 * the label, separator, action and buttonRow helpers, then the root becomes the content view,
 * cancel is routed to onDismiss, and show() displays the window and sets its size. Button taps
 * only call the caller's callbacks, and the returned Dialog lets callers close it.
 */
package app.harp.keys

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import app.harp.android.R
import app.harp.designsystem.GlassSurfaceView
import app.harp.designsystem.HarpButton
import app.harp.designsystem.HarpButtonKind
import app.harp.designsystem.Tokens
import app.harp.designsystem.Tokens.SemanticColor
import app.harp.designsystem.Tokens.TypeStyle
import app.harp.designsystem.L10n
import app.harp.designsystem.applyHarpType

object KeyDialogs {
    /**
     * This is raw pixels, not dp, so separators, the button-row divider and the field border stay
     * one physical pixel thick at every screen density.
     */
    private const val HAIRLINE_PX = 1

    // Bottom sheet with "Use" / "Delete" on a glass surface, Cancel below.
    fun options(
        context: Context,
        masked: String,
        onUse: () -> Unit,
        onDelete: () -> Unit,
        onDismiss: () -> Unit,
    ): Dialog {
        // This is the only builder that lets a tap outside cancel the dialog. It pairs the tighter
        // 8dp sheetRoot with bottom gravity in show().
        val dialog = base(context, outsideCancelable = true)
        val root = sheetRoot(context)

        val sheetSurface = surface(context)
        val list = column(sheetSurface, context)

        // The header shows the caller's masked text as given. It is centred and padded so it reads
        // as a caption above the two actions.
        val header = label(context, masked, Tokens.Font.footnote, Tokens.Color.textSecondary)
        header.gravity = Gravity.CENTER
        header.setPadding(dp(context, 16f), dp(context, 12f), dp(context, 16f), dp(context, 12f))
        list.addView(header, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        list.addView(separator(context))
        list.addView(action(context, L10n.keysUse(context), Tokens.Color.tint) { onUse() })
        list.addView(separator(context))
        list.addView(action(context, L10n.keysDelete(context), Tokens.Color.statusDanger) { onDelete() })

        // Two separate glass surfaces are stacked here: the header and action list, then the
        // Cancel surface 8dp below it.
        val outer = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(sheetSurface, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        val cancelSurface = surface(context)
        // The column returned for the cancel surface is used only to hold its single Cancel
        // button.
        column(cancelSurface, context).addView(
            action(context, L10n.commonCancel(context), Tokens.Color.tint) { onDismiss() },
        )
        outer.addView(cancelSurface, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(context, 8f)
        })

        root.addView(outer, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        dialog.setContentView(root)
        // Back or an outside tap cancels the dialog, and that reaches the same onDismiss as the
        // Cancel button, so callers handle one dismissal path.
        dialog.setOnCancelListener { onDismiss() }
        show(dialog, sheet = true)
        return dialog
    }

    fun confirmDelete(
        context: Context,
        onDelete: () -> Unit,
        onDismiss: () -> Unit,
    ): Dialog {
        // An outside tap does nothing here, but back still cancels, because the Dialog stays
        // cancelable by default, and the listener below turns that into onDismiss.
        val dialog = base(context, outsideCancelable = false)
        val root = centerRoot(context)

        val glass = surface(context)
        val list = column(glass, context)

        val message = label(context, L10n.keysDeleteConfirm(context), Tokens.Font.callout, Tokens.Color.textSecondary)
        message.gravity = Gravity.CENTER
        message.setPadding(dp(context, 16f), dp(context, 16f), dp(context, 16f), dp(context, 16f))
        list.addView(message, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        list.addView(separator(context))
        // Cancel sits on the left in the tint colour and Delete on the right in the danger colour,
        // each taking half the row.
        list.addView(
            buttonRow(context, L10n.commonCancel(context), onDismiss, L10n.commonDelete(context),
                Tokens.Color.statusDanger, onDelete),
        )

        root.addView(glass, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        dialog.setContentView(root)
        dialog.setOnCancelListener { onDismiss() }
        show(dialog, sheet = false)
        return dialog
    }

    // The Add Key modal: title, a bgSubtle field with a hairline border,
    // a separator, then Cancel/OK. The keyboard is shown with the dialog.
    fun promptKey(
        context: Context,
        onOk: (String) -> Unit,
        onDismiss: () -> Unit,
    ): Dialog {
        val dialog = base(context, outsideCancelable = false)
        val root = centerRoot(context)

        val glass = surface(context)
        val list = column(glass, context)

        val title = label(context, L10n.keysAdd(context), Tokens.Font.headline, Tokens.Color.textPrimary)
        title.gravity = Gravity.CENTER
        title.setPadding(dp(context, 16f), dp(context, 16f), dp(context, 16f), dp(context, 12f))
        list.addView(title, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        // The id lets other code find this field by view id.
        val field = EditText(context).apply {
            id = R.id.onboarding_keys_add_field
            setHint(L10n.onboardingKeyPlaceholder(context))
            applyHarpType(Tokens.Font.code)
            setTextColor(color(context, Tokens.Color.textPrimary))
            setHintTextColor(color(context, Tokens.Color.textTertiary))
            background = null
            setPadding(0, 0, 0, 0)
            gravity = Gravity.CENTER_VERTICAL
            setSingleLine(true)
            // The password variation hides the typed characters, and the no-suggestions flag keeps
            // the keyboard from offering completions for it.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD or
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            imeOptions = EditorInfo.IME_ACTION_DONE
            isSaveEnabled = false // The key is not kept in saved view state.
            setAutofillHints(View.AUTOFILL_HINT_PASSWORD)
        }
        val fieldSurface = FrameLayout(context).apply {
            background = fieldBackground(context, Tokens.Color.bgSubtle, Tokens.Color.borderDefault)
            addView(
                field,
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT).apply {
                    marginStart = dp(context, 16f)
                    marginEnd = dp(context, 12f)
                },
            )
        }
        // The fixed 52dp height matches the height of the action buttons, and the 16dp side
        // margins inset it from the glass edges.
        list.addView(fieldSurface, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 52f)).apply {
            marginStart = dp(context, 16f)
            marginEnd = dp(context, 16f)
        })
        // Pressing Done on the keyboard does the same as OK, including for an empty string.
        // Returning true consumes the action; any other action id returns false and is left to the
        // default handling.
        field.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                onOk(field.text.toString())
                true
            } else {
                false
            }
        }

        // Passing explicit params replaces the ones separator() sets, so this separator has a 16dp
        // top gap but no side insets and spans the full width.
        list.addView(separator(context), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, HAIRLINE_PX).apply {
            topMargin = dp(context, 16f)
        })
        list.addView(
            buttonRow(context, L10n.commonCancel(context), onDismiss, L10n.commonOk(context), Tokens.Color.tint) {
                onOk(field.text.toString())
            },
        )

        root.addView(glass, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        dialog.setContentView(root)
        dialog.setOnCancelListener { onDismiss() }
        // The always-visible soft input mode, together with requestFocus after show, brings the
        // keyboard up as soon as the prompt opens.
        dialog.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE,
        )
        show(dialog, sheet = false)
        // Focus is requested only after show(), when the dialog's window and views are in place.
        field.requestFocus()
        return dialog
    }

    /**
     * This is error() with the fixed rejection message, so it looks and behaves the same.
     */
    fun rejected(
        context: Context,
        onDismiss: () -> Unit,
    ): Dialog = error(context, L10n.onboardingErrorRejected(context), onDismiss)

    fun error(
        context: Context,
        message: String,
        onDismiss: () -> Unit,
    ): Dialog {
        val dialog = base(context, outsideCancelable = false)
        val root = centerRoot(context)

        val glass = surface(context)
        val list = column(glass, context)

        val text = label(context, message, Tokens.Font.callout, Tokens.Color.textSecondary)
        text.gravity = Gravity.CENTER
        text.setPadding(dp(context, 16f), dp(context, 16f), dp(context, 16f), dp(context, 16f))
        list.addView(text, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        list.addView(separator(context))
        list.addView(action(context, L10n.commonOk(context), Tokens.Color.tint) { onDismiss() })

        root.addView(glass, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        dialog.setContentView(root)
        dialog.setOnCancelListener { onDismiss() }
        show(dialog, sheet = false)
        return dialog
    }

    // MARK: - Dialog plumbing

    // Untitled dialog with a transparent window background, so the root
    // carrying the glass surface is all that is drawn.
    private fun base(context: Context, outsideCancelable: Boolean): Dialog =
        Dialog(context).apply {
            // requestWindowFeature must run before any content is set, which holds because every
            // builder calls setContentView only after base() returns.
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setCanceledOnTouchOutside(outsideCancelable)
        }

    /**
     * The window size and gravity are set right after show(). Every dialog spans the full width
     * and wraps its content height; sheets sit at the bottom and the rest are centred.
     */
    private fun show(dialog: Dialog, sheet: Boolean) {
        dialog.show()
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.window?.setGravity(if (sheet) Gravity.BOTTOM else Gravity.CENTER)
    }

    /**
     * Sheets get an 8dp inset from the screen edges, against 24dp for centred dialogs.
     */
    private fun sheetRoot(context: Context): FrameLayout =
        FrameLayout(context).apply {
            setPadding(dp(context, 8f), dp(context, 8f), dp(context, 8f), dp(context, 8f))
        }

    private fun centerRoot(context: Context): FrameLayout =
        FrameLayout(context).apply {
            setPadding(dp(context, 24f), dp(context, 24f), dp(context, 24f), dp(context, 24f))
        }

    /**
     * Every call makes a new surface, so each dialog part has its own glass background.
     */
    private fun surface(context: Context): GlassSurfaceView = GlassSurfaceView(context, 14f)

    private fun column(surface: GlassSurfaceView, context: Context): LinearLayout {
        // Clearing the content view first makes the new column its only child. The column is
        // returned so rows can be added to it.
        val column = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        val content = surface.contentView
        // Start from an empty content view.
        content.removeAllViews()
        content.addView(column, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        return column
    }

    private fun label(
        context: Context,
        text: String,
        font: TypeStyle,
        colorToken: SemanticColor,
    ): TextView =
        TextView(context).apply {
            this.text = text
            applyHarpType(font)
            setTextColor(color(context, colorToken))
            // Removing the line cap lets long messages wrap onto as many lines as they need.
            maxLines = Int.MAX_VALUE
        }

    private fun action(
        context: Context,
        title: String,
        color: SemanticColor,
        onClick: () -> Unit,
    ): HarpButton {
        // The full-width 52dp params set here are used for stacked actions. buttonRow replaces
        // them with weighted params when it adds the button.
        val button = HarpButton.make(context, title, kind = HarpButtonKind.Plain, onClick = onClick)
        button.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 52f))
        tintTitle(button, context, color)
        return button
    }

    private fun buttonRow(
        context: Context,
        leftTitle: String,
        onLeft: () -> Unit,
        rightTitle: String,
        rightColor: SemanticColor,
        onRight: () -> Unit,
    ): LinearLayout {
        // Both buttons have zero width and weight 1, so they split the space left after the 1px
        // divider. For example, a 301px row gives each button 150px.
        val row = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        row.addView(
            action(context, leftTitle, Tokens.Color.tint, onLeft),
            LinearLayout.LayoutParams(0, dp(context, 52f), 1f),
        )
        row.addView(
            View(context).apply { setBackgroundColor(color(context, Tokens.Color.separatorList)) },
            LinearLayout.LayoutParams(HAIRLINE_PX, dp(context, 52f)),
        )
        row.addView(
            action(context, rightTitle, rightColor, onRight),
            LinearLayout.LayoutParams(0, dp(context, 52f), 1f),
        )
        return row
    }

    /**
     * The separator carries its own LinearLayout params with 16dp side insets, so adding it
     * without params gives an inset hairline.
     */
    private fun separator(context: Context): View =
        View(context).apply {
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, HAIRLINE_PX).apply {
                marginStart = dp(context, 16f)
                marginEnd = dp(context, 16f)
            }
            setBackgroundColor(color(context, Tokens.Color.separatorList))
        }

    // Colours every TextView child of the button.
    private fun paintTitle(button: HarpButton, context: Context, token: SemanticColor) {
        // Only direct TextView children are coloured; TextViews nested deeper inside the button
        // are not reached.
        for (i in 0 until button.childCount) {
            (button.getChildAt(i) as? TextView)?.setTextColor(color(context, token))
        }
    }

    /**
     * The listener is never removed, so the colour is repainted on each attach for as long as the
     * button exists.
     */
    private fun tintTitle(button: HarpButton, context: Context, token: SemanticColor) {
        paintTitle(button, context, token)
        // Paint again on every attach so the colour holds.
        button.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) = paintTitle(button, context, token)

            override fun onViewDetachedFromWindow(v: View) {}
        })
    }

    private fun fieldBackground(
        context: Context,
        fill: SemanticColor,
        border: SemanticColor,
    ): GradientDrawable =
        GradientDrawable().apply {
            // The corner radius is converted from dp to pixels, and the stroke is the one-pixel
            // hairline in the border colour.
            cornerRadius = dp(context, 14f).toFloat()
            setColor(color(context, fill))
            setStroke(HAIRLINE_PX, color(context, border))
        }

    private fun color(
        context: Context,
        token: SemanticColor,
    ): Int = ContextCompat.getColor(context, token.res)

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel. For example, 52dp at density 2.625
     * is 136.5, plus 0.5 gives 137.0, which becomes 137. Every caller passes a positive value, so
     * truncation toward zero does not skew the rounding.
     */
    private fun dp(
        context: Context,
        value: Float,
    ): Int = (value * context.resources.displayMetrics.density + 0.5f).toInt()
}

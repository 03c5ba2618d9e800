/*
 * Shows a modal prompt: a title, one masked single-line text field, and cancel and confirm buttons
 * inside a rounded card. The negative button only dismisses. The positive button and the
 * keyboard's Done action both run one confirm step, which reads the field, dismisses the dialog
 * and then passes the text to onPositive. show focuses the field and asks for the soft keyboard.
 */
package app.harp.settings.grouped

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.view.Gravity
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import app.harp.designsystem.HarpButton
import app.harp.designsystem.HarpButtonKind
import app.harp.designsystem.Tokens.Color
import app.harp.designsystem.Tokens.Font

internal class HarpPromptDialog(
    context: Context,
    title: String,
    placeholder: String,
    positive: String,
    negative: String,
    private val onPositive: (String) -> Unit,
) : Dialog(context) {
    /**
     * Built first in init so that the nested confirm function, the editor listener and show all
     * use this same instance.
     */
    private val field: EditText

    init {
        field = EditText(context).apply {
            hint = placeholder
            isSingleLine = true
            // The password variation masks the typed characters, and the no-suggestions flag stops
            // the keyboard from offering completions.
            inputType = InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_VARIATION_PASSWORD or
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            setTextColor(ContextCompat.getColor(context, Color.textPrimary.res))
            setHintTextColor(ContextCompat.getColor(context, Color.textTertiary.res))
            textSize = Font.body.sizeSp
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = context.dp(10f).toFloat()
                setColor(ContextCompat.getColor(context, Color.bgSubtle.res))
            }
            setPadding(context.dp(12f), context.dp(12f), context.dp(12f), context.dp(12f))
            // Sets the keyboard action to Done; the editor listener further down maps exactly this
            // action id to confirm.
            imeOptions = EditorInfo.IME_ACTION_DONE
        }

        // Must run before setContentView below, because window features cannot be requested once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        val card = card(context).apply {
            addView(label(context, title, Font.headline, Color.textPrimary))
            addView(
                field,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply { topMargin = context.dp(16f) },
            )
            val buttons = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply { topMargin = context.dp(16f) }
            }
            // Captures the text before dismissing, then calls onPositive with it; an empty field
            // gives an empty string, and nothing here rejects it.
            fun confirm() {
                val value = field.text.toString()
                dismiss()
                onPositive(value)
            }
            // Each button has zero width and weight 1, so the row splits into equal halves; the
            // positive button's 8dp start margin forms the gap between them.
            buttons.addView(
                HarpButton.make(context, negative, kind = HarpButtonKind.Plain) { dismiss() },
                LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1f,
                ),
            )
            buttons.addView(
                HarpButton.make(context, positive, kind = HarpButtonKind.Prominent) { confirm() },
                LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1f,
                ).apply { marginStart = context.dp(8f) },
            )
            addView(buttons)
            // Returning true consumes Done; any other action id returns false and is left to the
            // default handling.
            field.setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    confirm()
                    true
                } else {
                    false
                }
            }
        }
        setContentView(
            FrameLayout(context).apply {
                setPadding(context.dp(32f), context.dp(32f), context.dp(32f), context.dp(32f))
                addView(
                    card,
                    FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                    ),
                )
            },
        )
        // A transparent window background means only the card's rounded shape is drawn, with the
        // 32dp frame padding left clear around it.
        window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
        )
    }

    /**
     * Focus and the soft input mode are set after super.show, so they apply to the window that is
     * now on screen.
     */
    override fun show() {
        super.show()
        field.requestFocus()
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
    }
}

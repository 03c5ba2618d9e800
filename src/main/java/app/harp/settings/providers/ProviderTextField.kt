/*
 * A labelled text input for provider settings: a vertical layout with a footnote-style label
 * stacked above a token-styled EditText. Edits leave through onCommit, which fires when the input
 * loses focus or when a caller invokes commit(). The text property reads and writes the EditText
 * directly, so it always reflects what is on screen.
 */
package app.harp.settings.providers

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout
import app.harp.designsystem.Tokens

class ProviderTextField(
    context: Context,
    label: String,
    value: String = "",
    hint: String = "",
    inputType: Int = InputType.TYPE_CLASS_TEXT,
    singleLine: Boolean = true,
    private val onCommit: (String) -> Unit = {},
) : LinearLayout(context) {
    val input: EditText = EditText(context).apply {
        setText(value)
        this.hint = hint
        this.inputType = inputType
        this.isSingleLine = singleLine
        // Multi-line fields start at least three lines tall, with text anchored to the top instead
        // of centred.
        minLines = if (singleLine) 1 else 3
        gravity = if (singleLine) Gravity.CENTER_VERTICAL else Gravity.TOP
        setTextColor(color(context, Tokens.Color.textPrimary))
        setHintTextColor(color(context, Tokens.Color.textTertiary))
        textSize = Tokens.Font.body.sizeSp
        setPadding(dp(context, 12f), dp(context, 12f), dp(context, 12f), dp(context, 12f))
        background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(context, 10f).toFloat()
            setColor(color(context, Tokens.Color.bgSubtle))
        }
        minimumHeight = dp(context, 50f)
        setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) onCommit(text.toString())
        }
    }

    var text: String
        get() = input.text.toString()
        set(value) {
            // Writing only on a real change avoids replacing the content when the value is already
            // equal. Such a replacement would reset the cursor and notify text watchers.
            if (input.text.toString() != value) input.setText(value)
        }

    init {
        orientation = VERTICAL
        addView(
            providerLabel(context, label, Tokens.Font.footnote, Tokens.Color.textSecondary),
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = dp(context, 8f)
            },
        )
        addView(input, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    fun commit() {
        onCommit(text)
    }
}

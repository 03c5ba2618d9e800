/*
 * Builds a rounded code frame with a header row (language label and copy button) above a
 * horizontally scrolling monospace body. `configure` supplies the text that the body shows and the
 * copy effect reads. A tap only sends `Tap` to `copyStore`. `CodeCopyMachine` decides the
 * response: it hands effects to `runEffect` and emits states that `renderState` paints as the
 * button title. The copy state is owned by the store, and this view only reacts to it.
 */
package app.harp.rendering

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView

import app.harp.designsystem.Haptics
import app.harp.designsystem.HarpButton
import app.harp.designsystem.HarpButtonKind
import app.harp.designsystem.HarpButtonSpec
import app.harp.designsystem.Icon
import app.harp.designsystem.R
import app.harp.designsystem.Tokens
import app.harp.rendering.state.CodeCopyEffect
import app.harp.rendering.state.CodeCopyEvent
import app.harp.rendering.state.CodeCopyMachine
import app.harp.rendering.state.CodeCopyState
import app.harp.statekit.Store

// Fenced code frame — language header tab + monospace body + a working copy
// button. The copy lifecycle is a statekit machine (`CodeCopyMachine`); `ScheduleRevert`
// dispatches `Revert` after 1500ms.
@SuppressLint("ViewConstructor")
class CodeBlockView(context: Context, private val appearance: RenderStyle) :
    LinearLayout(context) {
    private val languageLabel = TextView(context)
    private val copyButton = HarpButton(context)
    private val codeView = TextView(context)
    /**
     * Holds the raw string from `configure`. `runEffect` copies this rather than `codeView`'s
     * highlighted text, so the clipboard gets plain characters without spans.
     */
    private var code = ""

    // The shared copy lifecycle; its effects are carried out by `runEffect`.
    private val copyStore =
        Store(CodeCopyState.Idle, machine = CodeCopyMachine, runner = ::runEffect)

    init {
        orientation = VERTICAL
        background =
            GradientDrawable().apply {
                cornerRadius = appearance.dp(14f)
                setColor(appearance.color(Tokens.Color.bgCode))
            }
        // Clips children to the rounded outline of the background drawable. Without it, the
        // header's square background color would show past the 14dp corners.
        clipToOutline = true

        val header =
            LinearLayout(context).apply {
                orientation = HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setBackgroundColor(appearance.color(Tokens.Color.bgCodeHeader))
                // The start inset is 12dp for the label and the end inset only 4dp, so the copy
                // button sits close to the trailing edge.
                setPadding(appearance.dpInt(12f), 0, appearance.dpInt(4f), 0)
                minimumHeight = appearance.dpInt(34f)
            }
        languageLabel.apply {
            textSize = Tokens.Font.caption.sizeSp
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            setTextColor(appearance.color(Tokens.Color.textSecondary))
            isSingleLine = true
            ellipsize = TextUtils.TruncateAt.END
        }
        // Zero width with weight 1 gives the label whatever space the button leaves. A long
        // language name then ellipsizes instead of pushing the button out of the header.
        header.addView(languageLabel, LayoutParams(0, WRAP_CONTENT, 1f).apply { gravity = Gravity.CENTER_VERTICAL })
        copyButton.render(
            HarpButtonSpec(
                kind = HarpButtonKind.Plain,
                title = context.getString(R.string.message_copy),
                icon = Icon.Copy,
                iconSizeDp = 12f,
            ),
        )
        header.addView(copyButton, LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
        addView(header, LayoutParams(MATCH_PARENT, WRAP_CONTENT))

        // Body: horizontally scrollable monospace.
        val insetPx = appearance.dpInt(12f)
        codeView.apply {
            setTextColor(appearance.color(Tokens.Color.textPrimary))
            textSize = Tokens.Font.code.sizeSp
            typeface = Typeface.MONOSPACE
            // Drops the font's extra top and bottom padding, so the 12dp inset is the visible
            // margin around the code.
            includeFontPadding = false
            // Long lines stay unwrapped here; the enclosing `HorizontalScrollView` provides the
            // sideways scrolling.
            setHorizontallyScrolling(true)
            setLineSpacing(0f, 1f)
            setPadding(insetPx, insetPx, insetPx, insetPx)
        }
        addView(
            HorizontalScrollView(context).apply {
                isHorizontalScrollBarEnabled = false
                overScrollMode = OVER_SCROLL_NEVER
                addView(codeView, LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
            },
            LayoutParams(MATCH_PARENT, WRAP_CONTENT),
        )

        // Each state the store emits repaints the button title, so the title always follows the
        // machine.
        copyStore.observe { state -> renderState(context, state) }
        // The click never copies directly. The machine decides whether a `Tap` in the current
        // state produces copy and revert effects.
        copyButton.setOnClickListener { copyStore.send(CodeCopyEvent.Tap) }
    }

    // Paint the machine state onto the copy button.
    private fun renderState(context: Context, state: CodeCopyState) {
        // The `when` is exhaustive over `CodeCopyState`, so adding a state means adding its title
        // here.
        val resId =
            when (state) {
                CodeCopyState.Idle -> R.string.message_copy
                CodeCopyState.Copied -> R.string.message_copied
            }
        copyButton.setTitle(context.getString(resId))
    }

    /**
     * Can be called again to rebind the view: it replaces the code, label and highlighted body but
     * never touches `copyStore`. A null language shows the fallback label and is still passed as
     * null to the highlighter.
     */
    fun configure(language: String?, code: String) {
        this.code = code
        languageLabel.text = language ?: context.getString(R.string.code_block_language_fallback)
        codeView.text = AttributedRenderer.highlightedCode(code, language, appearance)
    }

    // Copy to the clipboard and fire the success haptic on `CopyToClipboard`; on
    // `ScheduleRevert`, send `Revert` after 1500ms.
    private fun runEffect(effect: CodeCopyEffect, send: (CodeCopyEvent) -> Unit) {
        when (effect) {
            CodeCopyEffect.CopyToClipboard -> {
                // The clip's label is null and its text is the raw `code` field as of the effect,
                // not as of the tap.
                context
                    .getSystemService(ClipboardManager::class.java)!!
                    .setPrimaryClip(ClipData.newPlainText(null, code))
                Haptics.success(copyButton)
            }
            // The delayed runnable calls the `send` it was given. For example, a copy shown at 0ms
            // keeps the copied title until `Revert` is handled at 1500ms and the machine emits its
            // next state.
            CodeCopyEffect.ScheduleRevert -> postDelayed({ send(CodeCopyEvent.Revert) }, 1_500L)
        }
    }
}

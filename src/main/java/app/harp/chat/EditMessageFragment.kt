/*
 * Shows a full-screen dialog for editing the text of one message and hands the result back to its
 * host. newInstance stores the message id and original text in the arguments, and the getters read
 * them from there. onCreateView stacks a top bar above an editor seeded with that text, and
 * onStart makes the window full screen and edge-to-edge, then focuses the editor. Cancel only
 * dismisses, so no result is posted. Save reads the editor through its view id, trims the text,
 * dismisses, and posts the id and trimmed text under REQUEST_KEY to the parent fragment manager.
 */
package app.harp.chat

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.DialogFragment

import app.harp.android.R
import app.harp.designsystem.HarpButton
import app.harp.designsystem.HarpButtonKind
import app.harp.designsystem.HarpButtonSpec
import app.harp.designsystem.L10n
import app.harp.designsystem.Tokens
import app.harp.designsystem.applyHarpType
import app.harp.designsystem.resolve

/**
 * Full-screen sheet to edit a user message. Text editor with a Cancel / title / Save
 * chrome; Save does nothing when the trimmed text is empty. Reports the
 * edited text back via the fragment-result API.
 */
class EditMessageFragment : DialogFragment() {

    /**
     * Re-reads the arguments on every access; requireArguments throws if no arguments were set,
     * and the !! throws if the key is absent, so the fragment must be built through newInstance.
     */
    val messageID: String get() = requireArguments().getString(ARG_MESSAGE_ID)!!
    val originalText: String get() = requireArguments().getString(ARG_ORIGINAL_TEXT)!!

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The title feature is removed because the top bar built in buildTopBar serves as the
        // header instead.
        return Dialog(requireContext()).apply { requestWindowFeature(Window.FEATURE_NO_TITLE) }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val ctx = requireContext()

        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Tokens.Color.bgPrimary.resolve(context))
        }

        // Top bar — Cancel (left), "Edit message" title (center), Save (right).
        root.addView(buildTopBar(ctx), LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ctx.chatDpInt(44f),
        ))

        // Editor that fills the remaining height.
        val editText = androidx.appcompat.widget.AppCompatEditText(ctx).apply {
            id = R.id.chat_list_edit_text
            setText(originalText)
            // Puts the caret after the last character, e.g. for "Hello" at index 5, so typing
            // continues at the end; an empty text gives 0.
            setSelection(text?.length ?: 0)
            applyHarpType(Tokens.Font.body)
            includeFontPadding = false
            setTextColor(Tokens.Color.textPrimary.resolve(context))
            setHintTextColor(Tokens.Color.textTertiary.resolve(context))
            background = android.graphics.drawable.GradientDrawable().apply {
                setColor(Tokens.Color.bgSubtle.resolve(context))
                cornerRadius = ctx.chatDp(14f)
            }
            setPadding(ctx.chatDpInt(10f), ctx.chatDpInt(12f), ctx.chatDpInt(10f), ctx.chatDpInt(12f))
            gravity = android.view.Gravity.TOP or android.view.Gravity.START
            inputType = InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
                InputType.TYPE_TEXT_FLAG_MULTI_LINE
            minLines = 6
            isSingleLine = false
        }
        // Height 0 with weight 1 gives the editor all vertical space left after the 44dp bar and
        // its 16dp top margin.
        root.addView(editText, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f,
        ).apply { topMargin = ctx.chatDpInt(16f) })

        // Pad the sheet content so it clears the status bar (top) and
        // the keyboard or navigation bar (bottom).
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // When the keyboard is up, its bottom inset replaces the navigation-bar inset rather
            // than adding to it, e.g. ime 800px and bars 48px give 800px plus 16dp of bottom
            // padding; with no keyboard the bars' bottom is used.
            val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
            v.setPadding(
                ctx.chatDpInt(16f), bars.top, ctx.chatDpInt(16f),
                (if (ime.bottom > 0) ime.bottom else bars.bottom) + ctx.chatDpInt(16f),
            )
            // The insets are returned unconsumed, so child views still receive them.
            insets
        }
        // Asks for an inset pass so the listener pads the content on its first layout, not only on
        // later inset changes.
        ViewCompat.requestApplyInsets(root)
        return root
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.apply {
            // With decor fitting off, the window draws behind the system bars, and the root pads
            // itself from the status-bar, navigation-bar and keyboard insets in the listener
            // above.
            WindowCompat.setDecorFitsSystemWindows(this, false)
            setBackgroundDrawable(android.graphics.drawable.ColorDrawable(
                Tokens.Color.bgPrimary.resolve(requireContext()),
            ))
            // Run in onStart, after the dialog window exists, to stretch it to the whole screen.
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setDimAmount(0.3f)
            // Asks the system to show the keyboard when the window gains focus, together with the
            // requestFocus below.
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        }
        // Focus the editor so the keyboard comes up and the caret lands.
        view?.findViewById<EditText>(R.id.chat_list_edit_text)?.requestFocus()
    }

    private fun buildTopBar(ctx: Context): View {
        val bar = FrameLayout(ctx)

        // Cancel — left.
        val cancel = HarpButton(ctx).apply {
            render(HarpButtonSpec(kind = HarpButtonKind.Plain, title = L10n.commonCancel(ctx)))
            setPadding(ctx.chatDpInt(8f), ctx.chatDpInt(8f), ctx.chatDpInt(8f), ctx.chatDpInt(8f))
            setOnClickListener { dismiss() }
        }
        cancel.id = R.id.chat_list_edit_cancel
        bar.addView(cancel, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER_VERTICAL or Gravity.START,
        ))

        // Title — center.
        val title = androidx.appcompat.widget.AppCompatTextView(ctx).apply {
            text = L10n.messageEditTitle(ctx)
            applyHarpType(Tokens.Font.headline)
            setTextColor(Tokens.Color.textPrimary.resolve(context))
            gravity = Gravity.CENTER
            androidx.core.view.ViewCompat.setAccessibilityHeading(this, true)
        }
        bar.addView(title, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
        ))

        // Save — right; ignored while the trimmed text is empty.
        val save = HarpButton(ctx).apply {
            id = R.id.chat_list_edit_send
            render(HarpButtonSpec(kind = HarpButtonKind.Plain, title = L10n.messageSave(ctx)))
            setPadding(ctx.chatDpInt(8f), ctx.chatDpInt(8f), ctx.chatDpInt(8f), ctx.chatDpInt(8f))
            setOnClickListener {
                // If the fragment has no view, the click does nothing.
                val editor = view?.findViewById<EditText>(R.id.chat_list_edit_text) ?: return@setOnClickListener
                val text = editor.text.toString().trim()
                // Whitespace-only input such as "   " trims to empty, so Save leaves the sheet
                // open and posts nothing; "  hi  " is sent as "hi".
                if (text.isEmpty()) return@setOnClickListener
                // The result is set after dismiss(); the bundle reuses ARG_MESSAGE_ID and adds
                // ARG_TEXT, so the host reads both keys from it.
                dismiss()
                // Report the edited text back to the host (fragment-result).
                parentFragmentManager.setFragmentResult(
                    REQUEST_KEY,
                    Bundle().apply { putString(ARG_MESSAGE_ID, messageID); putString(ARG_TEXT, text) },
                )
            }
            // Accent (tint) title.
            addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                // The accent tint is applied each time the button is attached to a window, not
                // once at creation.
                override fun onViewAttachedToWindow(v: View) {
                    (v as HarpButton).tintTitle(Tokens.Color.tint)
                }
                override fun onViewDetachedFromWindow(v: View) {}
            })
        }
        bar.addView(save, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER_VERTICAL or Gravity.END,
        ))
        return bar
    }

    companion object {
        const val ARG_MESSAGE_ID = "messageID"
        const val ARG_TEXT = "text"
        /** Fragment-result key the host listens on. */
        const val REQUEST_KEY = "chat_list.edit_result"
        /**
         * Private because only newInstance and the originalText getter use it; the result bundle
         * carries the new text under ARG_TEXT instead.
         */
        private const val ARG_ORIGINAL_TEXT = "originalText"

        /**
         * The message id and original text are stored in arguments rather than fields so the
         * getters can read them back later.
         */
        fun newInstance(messageID: String, originalText: String) = EditMessageFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_MESSAGE_ID, messageID)
                putString(ARG_ORIGINAL_TEXT, originalText)
            }
        }
    }
}

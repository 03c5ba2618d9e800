package app.harp.composer

import android.content.Context
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.AppCompatEditText
import app.harp.enginecore.ComposerKeyboardMachine.State

/**
 * The composer's text field. Its IME Return action follows the
 * `ComposerKeyboardMachine` state rendered into it.
 */
class ComposerEditText(context: Context) : AppCompatEditText(context) {
    private var keyboardState: State = State.IndependentSendButton

    fun renderKeyboard(state: State) {
        // Repeated identical states return early and never restart the IME.
        if (keyboardState == state) return
        keyboardState = state
        imeOptions = returnOptions(imeOptions)
        if (isFocused) {
            // The IME reads imeOptions only when input starts, so a focused field must restart
            // input to pick up the new Return action.
            context.getSystemService(InputMethodManager::class.java).restartInput(this)
        }
    }

    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? {
        val connection = super.onCreateInputConnection(outAttrs)
        // Re-applied on the EditorInfo handed to the IME so it always carries the current state.
        outAttrs.imeOptions = returnOptions(outAttrs.imeOptions)
        return connection
    }

    private fun returnOptions(options: Int): Int {
        val return_and_flags = EditorInfo.IME_MASK_ACTION or EditorInfo.IME_FLAG_NO_ENTER_ACTION
        // Clears any earlier action and the no-enter flag so a state switch leaves no stale bits.
        val stripped = options and return_and_flags.inv()
        return when (keyboardState) {
            // Return is not an IME send action here: the send button owns
            // send, and Return inserts a newline.
            State.IndependentSendButton -> stripped or
                EditorInfo.IME_ACTION_NONE or EditorInfo.IME_FLAG_NO_ENTER_ACTION
            State.ReturnSends -> stripped or EditorInfo.IME_ACTION_SEND
        }
    }
}

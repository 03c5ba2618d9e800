package app.harp.sidebar

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.graphics.drawable.DrawableCompat
import app.harp.designsystem.Icon
import app.harp.designsystem.L10n
import app.harp.designsystem.Tokens
import app.harp.designsystem.applyHarpType
import app.harp.designsystem.resolve
import kotlin.math.max

/**
 * `AlertDialog` helpers for sidebar row actions.
 */
internal object SidebarDialogs {

    /**
     * Title-edit dialog. Shows a single-line input with a trailing clear
     * button; a non-blank trimmed title is passed to [onRename].
     */
    fun rename(
        context: Context,
        currentTitle: String,
        onRename: (String) -> Unit,
    ) {
        // Rounded filled input with a hairline outline. Colors are read at
        // call time, so dark mode follows.
        val input = AppCompatEditText(context).apply {
            setText(currentTitle)
            // Puts the cursor after the existing title.
            setSelection(currentTitle.length)
            hint = L10n.sidebarUntitled(context); inputType = InputType.TYPE_CLASS_TEXT; setSingleLine(true)
            applyHarpType(Tokens.Font.callout)
            setTextColor(Tokens.Color.textPrimary.resolve(context))
            setHintTextColor(Tokens.Color.textTertiary.resolve(context))
            background = fieldBackground(context)
            setPadding(context.sidebarDp(12f), context.sidebarDp(8f), context.sidebarDp(12f), context.sidebarDp(8f))
            // Trailing clear button, tinted `textTertiary`.
            AppCompatResources.getDrawable(context, Icon.Close.drawable)!!.apply {
                DrawableCompat.setTint(this, Tokens.Color.textTertiary.resolve(context))
                setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, this, null)
            }
            compoundDrawablePadding = context.sidebarDp(8f)
        }

        // Clear-on-tap: the compound drawable is the clear button. Hit-test the
        // END region ourselves (icon = [width - paddingEnd - intrinsic,
        // width - paddingEnd)) and clear in place.
        input.setOnTouchListener { v, e -> handleClearTouch(v as EditText, e) }

        // Reserve 24dp of side room around the field.
        val container = FrameLayout(context).apply {
            setPadding(context.sidebarDp(24f), context.sidebarDp(4f), context.sidebarDp(24f), 0)
            addView(input, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
            ))
        }

        AlertDialog.Builder(context)
            .setTitle(L10n.sidebarRename(context))                 // "Rename"
            .setView(container)
            .setNegativeButton(L10n.commonCancel(context), null)            // "Cancel"
            .setPositiveButton(L10n.commonOk(context)) { _, _ ->  // "OK"
                val newTitle = input.text.toString().trim()
                // A blank or whitespace-only title closes the dialog without calling onRename.
                if (newTitle.isNotEmpty()) onRename(newTitle)
            }
            .show()
    }

    /**
     * `AlertDialog` confirmation. Positive button title in
     * the danger color.
     */
    fun confirmDelete(
        context: Context,
        title: CharSequence,
        onConfirm: () -> Unit,
        onCancel: (() -> Unit)? = null,
    ) {
        AlertDialog.Builder(context)
            .setTitle(title)
            .setNegativeButton(L10n.commonCancel(context)) { _, _ -> onCancel?.invoke() }
            .setPositiveButton(L10n.commonDelete(context)) { _, _ -> onConfirm() }
            .create()
            .apply { setOnCancelListener { onCancel?.invoke() } }
            .also { dialog ->
                dialog.show()
                // getButton returns null until the dialog is shown, so the danger tint must be
                // applied after show().
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
                    Tokens.Color.statusDanger.resolve(context)
                )
            }
    }

    /** Rounded gray field chrome as a `GradientDrawable`. Token colors
     *  resolve now, so the light/dark pair follows the system. */
    private fun fieldBackground(context: Context): GradientDrawable {
        val fill = Tokens.Color.bgSubtle.resolve(context)
        val stroke = Tokens.Color.borderDefault.resolve(context)
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = context.sidebarDpF(14f)        // 14dp
            setColor(fill)
            // At density 1.0, 0.5dp truncates to 0 px, so the clamp keeps a 1 px outline visible.
            setStroke(max(1, context.sidebarDpF(0.5f).toInt()), stroke) // hairline outline
        }
    }

    /**
     * Hit-test for the clear glyph at the END edge of the edit field: true when the touch
     * lands on the glyph. In RTL the glyph sits on the left, otherwise on the right.
     */
    internal fun clearsOnTouch(
        layoutDirection: Int,
        width: Int,
        paddingEnd: Int,
        iconWidth: Int,
        x: Float,
    ): Boolean =
        if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            // x is measured from the left edge, and paddingEnd is the left padding here.
            x <= paddingEnd + iconWidth // icon on the left
        } else {
            // The hit zone runs from the glyph's start to the view edge, end padding included. For
            // example, width 300, paddingEnd 36 and icon 24 give a hit for x >= 240.
            x >= width - paddingEnd - iconWidth // icon on the right
        }

    /** The edit-field `OnTouchListener` body: it clears the field and consumes ONLY an
     * `ACTION_UP` on the clear glyph, and passes any other touch through to the default
     * EditText handling. */
    internal fun handleClearTouch(view: EditText, event: MotionEvent): Boolean {
        // Index 2 of the relative array is the END drawable. Without a clear glyph the touch is
        // left to the EditText.
        val clear = view.compoundDrawablesRelative[2] ?: return false
        // Only the UP is consumed, so DOWN and MOVE still reach the EditText for focus, cursor
        // placement and selection.
        if (event.action != MotionEvent.ACTION_UP) return false
        if (!clearsOnTouch(view.layoutDirection, view.width, view.paddingEnd, clear.intrinsicWidth, event.x)) return false
        // The listener consumes the UP, so performClick keeps click and accessibility handling
        // intact.
        view.performClick()
        view.setText("")
        return true
    }
}

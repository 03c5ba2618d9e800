/*
 * Base class for account dialogs. It creates a title-less dialog that ignores outside taps, and in
 * onStart it makes the window transparent and full-width so only the content shows. Subclasses
 * build a vertical card with accountCard, fill it, then pass it to accountRoot. accountRoot nests
 * the card in a scroll view inside a glass surface with 14 dp corners, padded 16 dp inside a
 * frame.
 */
package app.harp.account

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView

import androidx.fragment.app.DialogFragment

import app.harp.designsystem.GlassSurfaceView

abstract class AccountDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = Dialog(requireContext()).apply {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setCanceledOnTouchOutside(false)
    }

    override fun onStart() {
        super.onStart()
        // The window can be null, in which case no background or size is set.
        requireDialog().window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    protected fun accountCard(): LinearLayout = LinearLayout(requireContext()).apply {
        orientation = LinearLayout.VERTICAL
        // 16 dp in pixels, for example 32 px at density 2.
        val padding = accountDp(16f)
        setPadding(padding, padding, padding, padding)
    }

    protected fun LinearLayout.accountRoot(): View {
        val scroll = ScrollView(context).apply {
            // The card must not already have a parent, since addView throws IllegalStateException
            // for a view that is attached elsewhere.
            addView(this@accountRoot, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        val glass = GlassSurfaceView(context, radiusDp = 14f).apply {
            // The scroll view goes into the glass surface's contentView, not into the glass view
            // itself.
            contentView.addView(scroll, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT))
        }
        return FrameLayout(context).apply {
            val padding = accountDp(16f)
            setPadding(padding, padding, padding, padding)
            addView(glass, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT))
        }
    }
}

/*
 * Draws a pill-shaped chip with an icon and a single-line label, repainted by `render` for its on
 * and off states. The icon and label are hidden from accessibility, so the chip is read once
 * through its `contentDescription` and announced as a Button. `render` may be called repeatedly;
 * each call sets the text, tints both children and installs a new capsule background.
 */
package app.harp.composer

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import app.harp.designsystem.Icon
import app.harp.designsystem.Tokens
import app.harp.designsystem.applyHarpType
import app.harp.designsystem.symbolBoxPx

/**
 * A command/agent chip — an icon + label pill. Presents as a single
 * `Button`-class node to TalkBack while hosting a leading icon.
 */
@SuppressLint("ViewConstructor")
internal class ComposerChipView(context: Context) : LinearLayout(context) {

    private val iconView = AppCompatImageView(context).apply {
        // Hidden so that TalkBack does not focus the icon separately from the chip.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }
    private val label = AppCompatTextView(context).apply {
        maxLines = 1
        // Long titles are cut to one line ending in an ellipsis rather than growing the chip's
        // height.
        ellipsize = TextUtils.TruncateAt.END
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        isClickable = true
        isFocusable = true
        setPadding(context.harpDp(12f), 0, context.harpDp(12f), 0)
        // The icon gets a square box, so its width and height are both `box`.
        val box = context.symbolBoxPx(12f)
        addView(iconView, LayoutParams(box, box))
        addView(label, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            marginStart = context.harpDp(4f)
        })
        label.applyHarpType(Tokens.Font.chip)
    }

    fun render(title: String, icon: Icon, on: Boolean) {
        // One colour is shared by label and icon so that both switch together between the selected
        // and primary text colours.
        val tint = harpColor(if (on) Tokens.Color.textSelected else Tokens.Color.textPrimary)
        label.text = title
        label.setTextColor(tint)
        iconView.setImageResource(icon.drawable)
        iconView.imageTintList = ColorStateList.valueOf(tint)
        // `isSelected` mirrors `on`, which lets accessibility services report the chip as
        // selected.
        isSelected = on
        contentDescription = title
        background = capsule(on)
    }

    override fun getAccessibilityClassName(): CharSequence = Button::class.java.name

    private fun capsule(on: Boolean): GradientDrawable =
        GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            // The very large radius is clamped by `GradientDrawable` to half the shorter side, so
            // the ends stay fully round at any chip height.
            cornerRadius = context.harpDp(999f).toFloat()
            if (on) {
                setColor(harpColor(Tokens.Color.fillSelected))
                // Only the on state draws a 1 dp border; the off state is a borderless subtle
                // fill.
                setStroke(context.harpDp(1f), harpColor(Tokens.Color.chipBorderSelected))
            } else {
                setColor(harpColor(Tokens.Color.bgSubtle))
            }
        }
}

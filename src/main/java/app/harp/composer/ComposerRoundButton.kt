package app.harp.composer

import android.content.Context
import android.content.res.Configuration
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout

import app.harp.designsystem.HarpButton
import app.harp.designsystem.HarpButtonKind
import app.harp.designsystem.HarpButtonSpec
import app.harp.designsystem.Icon
import app.harp.designsystem.Tokens

/**
 * A round tappable icon: a [HarpButton] centered over a filled circle. Send hides the circle.
 */
internal class ComposerRoundButton(context: Context) : FrameLayout(context) {
    // The filled circle painted behind the glyph, in `bgSubtle`.
    private val circle = View(context)
    /**
     * The 32 dp circle is smaller than the 34 dp button, so it stays within the glyph's bounds.
     */
    private val ringSize = context.harpDp(32f)
    private val button = HarpButton(context)

    init {
        val buttonDp = context.harpDp(34f)
        circle.layoutParams = LayoutParams(ringSize, ringSize, Gravity.CENTER)
        updateCircleStroke()
        // The glyph inside, painted by [render].
        button.layoutParams = LayoutParams(buttonDp, buttonDp, Gravity.CENTER)
        // Added first, so the circle draws underneath the button.
        addView(circle)
        addView(button)
    }

    /** A theme change can flip `bgSubtle`, so repaint the circle. */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updateCircleStroke()
    }

    private fun updateCircleStroke() = circle.setBackground(
        GradientDrawable().apply {
            // A rectangle whose corner radius is half its size draws as a circle.
            shape = GradientDrawable.RECTANGLE
            // At density 2 the ring is 64 px and the radius 32 px, which makes a full circle.
            cornerRadius = ringSize / 2f
            setColor(this@ComposerRoundButton.harpColor(Tokens.Color.bgSubtle))
        },
    )

    /**
     * The id goes on the inner button rather than this frame.
     */
    fun buttonId(id: Int) = button.setId(id)

    /** Paints the button and its tap handler; `description` stands in for the label the
     * compact glyphs cannot show. */
    fun render(
        kind: HarpButtonKind,
        icon: Icon,
        glyphDp: Float,
        description: String,
        enabled: Boolean,
        onTap: () -> Unit,
    ) {
        // The circle is hidden under Send.
        circle.visibility = if (kind == HarpButtonKind.Send) GONE else VISIBLE
        // Dim the circle while the button is disabled.
        circle.alpha = if (enabled) 1f else 0.35f
        button.render(
            HarpButtonSpec(
                kind = kind,
                icon = icon,
                iconSizeDp = glyphDp,
                foregroundTint = if (kind == HarpButtonKind.Send) null else Tokens.Color.textPrimary,
            ),
        )
        button.contentDescription = description
        button.isEnabled = enabled
        // Replaces the previous listener, so repeated renders never stack tap handlers.
        button.setOnClickListener { onTap() }
    }

    /** Press feedback for a button with no ripple. */
    fun flashIcon() {
        // Each call restarts from 0.3, fading back to full opacity over 150 ms.
        button.alpha = 0.3f
        button.animate().alpha(1f).setDuration(150).start()
    }
}

package app.harp.composer

import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View

import androidx.core.graphics.ColorUtils

import app.harp.designsystem.Tokens
import app.harp.designsystem.resolve

import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

/**
 * A band filled with the theme background: transparent at its top edge, fading in over a short
 * distance to a mostly opaque fill below. It takes no touches and is hidden from accessibility.
 */
class ComposerScrimView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    // Height of the fade-in at the top edge.
    private val edgeFade = context.harpDp(24f).toFloat()

    init {
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        isClickable = false
        isFocusable = false
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The gradient stops are fractions of the height, so a new height needs a new shader.
        updateShader(h.toFloat())
    }

    // Density or theme can change without a size change, so rebuild the shader here too.
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updateShader(height.toFloat())
    }

    override fun onDraw(canvas: Canvas) {
        // A plain rectangle over the whole view; all the color comes from the shader.
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
    }

    /** Linear gradient down the view's height; [edgeFade] is the length of the fade. */
    private fun updateShader(height: Float) {
        // Without this, a zero height would divide by zero in the edge fraction.
        if (height <= 0f) return // no dimensions yet

        val base = Tokens.Color.bgPrimary.resolve(context)
        // 85% of 0xFF is 216.75; round it rather than truncating.
        val opaque = ColorUtils.setAlphaComponent(base, 216.75f.roundToInt())
        val transparent = ColorUtils.setAlphaComponent(base, 0)
        // At density 2 the fade is 48 px, so a 96 px view gives 0.5. Views shorter than 48 px
        // clamp to 1 and fade over their whole height.
        val edgeFraction = (edgeFade / height).coerceIn(0f, 1f)

        // Transparent at the top edge, fading in to opaque over the fade band just under it.
        paint.shader = LinearGradient(
            0f, 0f, 0f, height,
        intArrayOf(transparent, opaque, opaque),
            floatArrayOf(
                0f,
                edgeFraction,
                1f,
            ),
            Shader.TileMode.CLAMP,
        )
        // The paint changed outside onDraw, so request a redraw.
        invalidate()
    }
}

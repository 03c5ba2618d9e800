package app.harp.chat.cells

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.view.View
import android.view.animation.LinearInterpolator

import androidx.appcompat.widget.AppCompatTextView

/**
 * Streaming-status label with two states:
 *
 * 1. **Shimmer** — an alpha pulse between 1 and 0.35, 800 ms each way, repeating.
 * 2. **Dots** — the base text followed by zero to three dots, cycling every 1.6 s.
 */
public class ShimmerTextView(context: Context) : AppCompatTextView(context) {

    private var animator: ObjectAnimator? = null
    private var dots: ValueAnimator? = null
    private var dotsBase: String? = null

    public fun startShimmer() {
        stopShimmer()
        val anim = ObjectAnimator.ofFloat(this, View.ALPHA, 1f, 0.35f).apply {
            duration = 800
            repeatCount = ObjectAnimator.INFINITE
            repeatMode = ObjectAnimator.REVERSE
        }
        anim.start()
        animator = anim
    }

    public fun stopShimmer() {
        animator?.cancel()
        animator = null
        dots?.cancel()
        dots = null
        // Cancelling leaves alpha wherever the pulse stopped, so it is reset to fully opaque.
        alpha = 1f
    }

    public fun startDots(base: String) {
        // Idempotence guard: a dots animation already running for the same base text is left
        // alone, so repeated calls don't restart the cycle.
        val running = dots
        // The text carries trailing dots, so the base the animation was started with is compared
        // instead of the text.
        if (running != null && dotsBase == base) return
        stopShimmer()
        text = base
        // 0..4 over 1600 ms with linear timing shows 0, 1, 2 and 3 dots for about 400 ms each; the
        // brief final 4 is clamped to 3.
        val anim = ValueAnimator.ofInt(0, DOT_COUNT + 1).apply {
            duration = 1600L
            interpolator = LinearInterpolator()
            repeatCount = ValueAnimator.INFINITE
            addUpdateListener { update ->
                val n = update.animatedValue as Int
                text = base + ".".repeat(n.coerceAtMost(DOT_COUNT))
            }
        }
        anim.start()
        dots = anim
        dotsBase = base
    }

    override fun onDetachedFromWindow() {
        // Both animators repeat forever, so they are stopped when the view leaves the window.
        stopShimmer()
        super.onDetachedFromWindow()
    }

    private companion object {
        const val DOT_COUNT = 3
    }
}

/*
 * Turns a clearly vertical downward drag into a pull gesture and leaves every other touch to the
 * children. On down, the raw start point is recorded and a velocity tracker is started. Each move
 * is tested until the drag clears the touch slop, is steep enough and [canBeginPull] accepts the
 * start point. From then on, onTouchEvent reports the distance from the start point through
 * onDrag, and then either the release velocity or a cancel.
 */
package app.harp.chat.cells

import android.content.Context
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.ViewConfiguration
import android.widget.FrameLayout
import kotlin.math.abs

/**
 * Intercepts only a clearly vertical downward pull that [canBeginPull] accepts.
 * Other touches go on to the children; once the pull is taken, the rest of the
 * gesture is handled here until release or cancel.
 */
class DeckPullContainer(
    context: Context,
    private val canBeginPull: (x: Float, y: Float) -> Boolean,
    private val isPullActive: () -> Boolean,
    private val onDrag: (deltaY: Float) -> Unit,
    private val onRelease: (velocityY: Float) -> Unit,
    private val onCancel: () -> Unit,
) : FrameLayout(context) {
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f
    private var velocityTracker: VelocityTracker? = null

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = when (ev.actionMasked) {
        MotionEvent.ACTION_DOWN -> {
            downX = ev.rawX
            downY = ev.rawY
            // Recycles any tracker left over from an earlier gesture before a new one starts.
            velocityTracker?.recycle()
            velocityTracker = VelocityTracker.obtain().also { it.addMovement(ev) }
            false
        }

        MotionEvent.ACTION_MOVE -> {
            velocityTracker?.addMovement(ev)
            val dx = ev.rawX - downX
            val dy = ev.rawY - downY
            // Example: dx = 20 and dy = 30 gives 20 × 1.35 = 27, and 30 > 27, so the drag counts
            // as vertical if the slop is under 30. Short-circuiting means canBeginPull is only
            // asked once the first two tests pass. Returning true takes over the rest of the
            // gesture.
            dy > touchSlop && dy > abs(dx) * 1.35f && canBeginPull(downX, downY).also { handled ->
                if (handled) onDrag(dy)
            }
        }

        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
            velocityTracker?.recycle()
            velocityTracker = null
            false
        }

        else -> false
    }

    override fun onTouchEvent(event: MotionEvent): Boolean = when (event.actionMasked) {
        MotionEvent.ACTION_MOVE -> {
            velocityTracker?.addMovement(event)
            // Passes the total distance from the down point, not the step since the last move.
            onDrag(event.rawY - downY)
            true
        }

        MotionEvent.ACTION_UP -> {
            velocityTracker?.addMovement(event)
            // A unit of 1000 gives the velocity in pixels per second.
            velocityTracker?.computeCurrentVelocity(1_000)
            val velocity = velocityTracker?.yVelocity ?: 0f
            velocityTracker?.recycle()
            velocityTracker = null
            onRelease(velocity)
            true
        }

        MotionEvent.ACTION_CANCEL -> {
            velocityTracker?.recycle()
            velocityTracker = null
            onCancel()
            true
        }

        else -> isPullActive()
    }
}

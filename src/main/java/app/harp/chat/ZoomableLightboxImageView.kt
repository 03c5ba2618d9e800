/*
 * Image view for a lightbox that handles pinch zoom, double-tap zoom, panning while zoomed and, at
 * base zoom, a vertical swipe-to-dismiss. Every touch first goes to the scale and tap detectors,
 * then onTouchEvent picks a drag mode. Zoom paths post-multiply drawMatrix, clamp it and assign it
 * to imageMatrix, while resetZoom rebuilds a fit-and-center matrix. Dismiss drags move the view's
 * own translation and scale, report progress through onDragProgress, and on release either call
 * onDismiss or animate back.
 */
package app.harp.chat

import android.content.Context
import android.graphics.Matrix
import android.graphics.PointF
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

internal class ZoomableLightboxImageView(
    context: Context,
    private val onDragProgress: (Float) -> Unit,
    private val onDismiss: () -> Unit
) : AppCompatImageView(context) {
    private enum class DragMode { None, Pan, Dismiss }

    private val matrixValues = FloatArray(9)
    private val drawMatrix = Matrix()
    private val scaleDetector: ScaleGestureDetector
    private val tapDetector: GestureDetector
    /**
     * Zoom relative to the fitted image, kept in 1..4. The matrix's own scale is the fit scale
     * times this value.
     */
    private var currentScale = 1f
    private var dragMode = DragMode.None
    private var dragStartY = 0f
    private val lastTouch = PointF()

    init {
        scaleType = ImageView.ScaleType.MATRIX
        scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScale(detector: ScaleGestureDetector): Boolean {
                // Scaling by a ratio keeps the matrix in step with the clamped value: at 3.5 with
                // a factor of 1.5, the result clamps to 4 and the matrix scales by 4/3.5.
                val nextScale = (currentScale * detector.scaleFactor).coerceIn(1f, 4f)
                val factor = nextScale / currentScale
                currentScale = nextScale
                drawMatrix.postScale(factor, factor, detector.focusX, detector.focusY)
                clampTranslation()
                imageMatrix = drawMatrix
                return true
            }
        })
        tapDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onDoubleTap(e: MotionEvent): Boolean {
                // A small margin above 1 absorbs float drift after pinching back out.
                if (currentScale > 1.05f) {
                    resetZoom()
                } else {
                    zoomTo(2.5f, e.x, e.y)
                }
                return true
            }
        })
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Refits only at base zoom, so a layout pass does not discard the user's zoom.
        if (currentScale <= 1.01f) resetZoom()
    }

    internal fun getZoomScale(): Float = currentScale

    internal fun zoomTo(target: Float, focusX: Float = width * 0.5f, focusY: Float = height * 0.5f) {
        val nextScale = target.coerceIn(1f, 4f)
        val factor = nextScale / currentScale
        currentScale = nextScale
        drawMatrix.postScale(factor, factor, focusX, focusY)
        clampTranslation()
        imageMatrix = drawMatrix
    }

    fun resetZoom() {
        currentScale = 1f
        // currentScale is set to 1 even when there is no drawable or size yet, and then the matrix
        // is left unchanged.
        val drawable = drawable ?: return
        if (width == 0 || height == 0 || drawable.intrinsicWidth <= 0 || drawable.intrinsicHeight <= 0) return
        // Fit the image inside the view and center it
        val fitScale = min(width.toFloat() / drawable.intrinsicWidth, height.toFloat() / drawable.intrinsicHeight)
        // For a 1000x2000 view and a 500x500 image, fitScale is 2, dx is 0 and dy is 500.
        val dx = (width - drawable.intrinsicWidth * fitScale) * 0.5f
        val dy = (height - drawable.intrinsicHeight * fitScale) * 0.5f
        drawMatrix.reset()
        drawMatrix.postScale(fitScale, fitScale)
        drawMatrix.postTranslate(dx, dy)
        imageMatrix = drawMatrix
        // Also clears any leftover swipe-to-dismiss transform on the view itself.
        translationX = 0f
        translationY = 0f
        scaleX = 1f
        scaleY = 1f
    }

    @Suppress("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Both detectors see every event, so pinch and double-tap work alongside the drag handling
        // below.
        scaleDetector.onTouchEvent(event)
        tapDetector.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastTouch.set(event.x, event.y)
                dragStartY = event.rawY
                dragMode = if (currentScale > 1.01f) DragMode.Pan else DragMode.None
                // Keeps a scrolling or paging parent from taking the pan gesture.
                if (dragMode == DragMode.Pan) parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                if (scaleDetector.isInProgress) return true
                // At base zoom lastTouch stays at the down point, so these deltas measure the
                // whole drag from the start.
                val dx = event.x - lastTouch.x
                val dy = event.y - lastTouch.y
                if (currentScale > 1.01f) {
                    dragMode = DragMode.Pan
                    parent?.requestDisallowInterceptTouchEvent(true)
                    drawMatrix.postTranslate(dx, dy)
                    clampTranslation()
                    imageMatrix = drawMatrix
                    lastTouch.set(event.x, event.y)
                    return true
                }
                // At base zoom a mostly vertical drag turns into swipe-to-dismiss
                val downwardDy = event.rawY - dragStartY
                // Once in Dismiss mode the view stays there until the finger is lifted.
                if (dragMode == DragMode.None && abs(downwardDy) > 16f && abs(dy) > abs(dx)) {
                    dragMode = DragMode.Dismiss
                    parent?.requestDisallowInterceptTouchEvent(true)
                }
                if (dragMode == DragMode.Dismiss) {
                    // With a 2000 px tall view, full progress comes at 900 px. A 450 px drag gives
                    // 0.5 and a scale of 0.925, and the scale never drops below 0.85.
                    val progress = (abs(downwardDy) / max(height * 0.45f, 1f)).coerceIn(0f, 1f)
                    val scale = max(0.85f, 1f - progress * 0.15f)
                    translationY = downwardDy
                    scaleX = scale
                    scaleY = scale
                    onDragProgress(progress)
                }
            }
            MotionEvent.ACTION_POINTER_UP -> {
                // Continue from the finger that stays down.
                val remaining = if (event.actionIndex == 0) 1 else 0
                lastTouch.set(event.getX(remaining), event.getY(remaining))
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                parent?.requestDisallowInterceptTouchEvent(false)
                if (dragMode == DragMode.Dismiss) {
                    // 120 dp, for example 360 px at density 3.
                    val dismissDistance = 120f * resources.displayMetrics.density
                    if (abs(translationY) > dismissDistance) onDismiss()
                    else {
                        animate().translationY(0f).scaleX(1f).scaleY(1f).setDuration(220).start()
                        onDragProgress(0f)
                    }
                }
                dragMode = DragMode.None
            }
        }
        // Always consumes the event so the gesture stream keeps coming here.
        return true
    }

    // Keeps the image centered when smaller than the view and its edges inside the view otherwise
    private fun clampTranslation() {
        val drawable = drawable ?: return
        drawMatrix.getValues(matrixValues)
        val tx = matrixValues[Matrix.MTRANS_X]
        val ty = matrixValues[Matrix.MTRANS_Y]
        // Uses the intrinsic size times the matrix scale. With a 1000 px wide view and a 2000 px
        // wide image at tx -1200, the right edge would sit at 800, so dx becomes 200.
        val scaledWidth = drawable.intrinsicWidth * matrixValues[Matrix.MSCALE_X]
        val scaledHeight = drawable.intrinsicHeight * matrixValues[Matrix.MSCALE_Y]
        val dx = when {
            scaledWidth <= width -> (width - scaledWidth) * 0.5f - tx
            tx > 0f -> -tx
            tx + scaledWidth < width -> width - scaledWidth - tx
            else -> 0f
        }
        val dy = when {
            scaledHeight <= height -> (height - scaledHeight) * 0.5f - ty
            ty > 0f -> -ty
            ty + scaledHeight < height -> height - scaledHeight - ty
            else -> 0f
        }
        // Changes only drawMatrix, so callers must assign imageMatrix afterwards.
        drawMatrix.postTranslate(dx, dy)
    }
}

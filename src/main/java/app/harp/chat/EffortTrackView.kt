package app.harp.chat

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.accessibility.AccessibilityNodeInfo
import android.view.animation.OvershootInterpolator
import app.harp.designsystem.Tokens
import app.harp.designsystem.resolve
import app.harp.enginecore.EffortSliderMachine
import kotlin.math.abs

/**
 * The effort slider, drawn on a single surface. Touch and accessibility input are turned into
 * `EffortSliderMachine` events; the host renders the index the machine settles on.
 */
internal class EffortTrackView(context: Context) : View(context) {

  /** Receives the slider's input as machine events. */
  var onEvent: ((EffortSliderMachine.Event) -> Unit)? = null

  private var titles: List<String> = emptyList()
  private var firstIsOff = false
  private var index = 0

  /** Finger position while dragging, and the thumb's position while it settles. */
  private var dragX: Float? = null
  private var animator: ValueAnimator? = null

  private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
  private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG)
  private val knobPaint = Paint(Paint.ANTI_ALIAS_FLAG)
  private val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.STROKE
    strokeWidth = context.chatDp(3f)
  }
  private val fillRect = RectF()

  private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
  private var downX = 0f
  private var moved = false

  init {
    isFocusable = true
  }

  /**
   * Replaces the stops but keeps the current index; a stale drag or animation position is dropped
   * so the thumb redraws at a stop.
   */
  fun configure(titles: List<String>, firstIsOff: Boolean) {
    this.titles = titles
    this.firstIsOff = firstIsOff
    dragX = null
    invalidate()
  }

  /**
   * Moves the thumb to the machine's index and returns that stop's title. While dragging the
   * thumb stays under the finger.
   */
  fun render(index: Int, dragging: Boolean, animated: Boolean): String? {
    // Read before overwriting so the snap animation can start from the old stop.
    val from = this.index
    this.index = index
    // While dragging, dragX keeps following the finger; the snap happens on the first render after
    // the drag ends.
    if (!dragging) snapTo(from, index, animated)
    invalidate()
    return titles.getOrNull(index)
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    if (titles.isEmpty()) return
    val radius = height / 2f
    // The thumb stays between the centres of the track's rounded ends.
    val thumbX = (dragX ?: stopX(index)).coerceIn(radius, (width - radius).coerceAtLeast(radius))
    val offOnly = isRing()

    fillPaint.color = Tokens.Color.fillSend.resolve(context)
    // The fill is hidden, not skipped, while the off stop shows as a ring.
    fillPaint.alpha = if (offOnly) 0 else 0xFF
    // The fill reaches the thumb's right edge, so its rounded end wraps the knob.
    fillRect.set(0f, 0f, thumbX + radius, height.toFloat())
    canvas.drawRoundRect(fillRect, radius, radius, fillPaint)

    // The ring spans the full track height; otherwise the knob is 40dp.
    val size = if (offOnly) height.toFloat() else context.chatDp(40f)
    knobPaint.color = Tokens.Color.effortKnob.resolve(context)
    canvas.drawCircle(thumbX, radius, size / 2f, knobPaint)
    if (offOnly) {
      ringPaint.color = Tokens.Color.fillSend.resolve(context)
      // A stroke is centred on its path, so the radius is pulled in by half the stroke to keep the
      // ring inside the knob's circle.
      canvas.drawCircle(thumbX, radius, size / 2f - ringPaint.strokeWidth / 2f, ringPaint)
    }

    val dotRadius = context.chatDp(12f) / 2f
    titles.indices.forEach { i ->
      val x = stopX(i)
      // Stops under the knob are hidden; stops behind it take the knob colour, faded.
      if (abs(x - thumbX) < size / 2f) return@forEach
      val lit = !offOnly && x <= thumbX
      dotPaint.color = if (lit) Tokens.Color.effortKnob.resolve(context) else Tokens.Color.effortDot.resolve(context)
      // Set after the colour, because setting a colour also replaces the alpha.
      dotPaint.alpha = if (lit) 0x59 else 0xFF
      canvas.drawCircle(x, radius, dotRadius, dotPaint)
    }
  }

  /** Reports a tap at [x] as a tap on the nearest stop. */
  fun tap(x: Float) {
    onEvent?.invoke(EffortSliderMachine.Event.Tap(nearestStop(x)))
  }

  override fun onTouchEvent(event: MotionEvent): Boolean {
    if (titles.isEmpty()) return false
    val radius = height / 2f
    // Clamped like the thumb. downX below keeps the raw position for the slop check.
    val x = event.x.coerceIn(radius, (width - radius).coerceAtLeast(radius))
    return when (event.actionMasked) {
      MotionEvent.ACTION_DOWN -> {
        downX = event.x
        moved = false
        // Keep the parent from intercepting the drag.
        parent?.requestDisallowInterceptTouchEvent(true)
        true
      }
      MotionEvent.ACTION_MOVE -> {
        // Once past the touch slop the gesture stays a drag until up or cancel.
        if (!moved && abs(event.x - downX) > touchSlop) moved = true
        if (moved) {
          dragX = x
          invalidate()
          onEvent?.invoke(EffortSliderMachine.Event.Drag(nearestStop(x)))
        }
        true
      }
      MotionEvent.ACTION_UP -> {
        if (moved) {
          // The stop at release is sent before DragEnded so the machine settles there.
          dragX = x
          onEvent?.invoke(EffortSliderMachine.Event.Drag(nearestStop(x)))
          onEvent?.invoke(EffortSliderMachine.Event.DragEnded)
        } else {
          // A gesture that never passed the slop counts as a tap.
          performClick()
          tap(x)
        }
        moved = false
        parent?.requestDisallowInterceptTouchEvent(false)
        true
      }
      MotionEvent.ACTION_CANCEL -> {
        // End an ongoing drag and drop the finger position.
        if (moved) onEvent?.invoke(EffortSliderMachine.Event.DragEnded)
        moved = false
        // Cleared without a snap; the next render places the thumb.
        dragX = null
        parent?.requestDisallowInterceptTouchEvent(false)
        invalidate()
        true
      }
      else -> super.onTouchEvent(event)
    }
  }

  override fun performClick(): Boolean {
    super.performClick()
    return true
  }

  override fun performAccessibilityAction(action: Int, arguments: Bundle?): Boolean {
    val from = index
    val to = when (action) {
      AccessibilityNodeInfo.ACTION_SCROLL_FORWARD ->
        if (from + 1 < titles.size) from + 1 else return super.performAccessibilityAction(action, arguments)
      AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD ->
        if (from > 0) from - 1 else return super.performAccessibilityAction(action, arguments)
      else -> return super.performAccessibilityAction(action, arguments)
    }
    // A single step is reported as a tap on the neighbouring stop.
    onEvent?.invoke(EffortSliderMachine.Event.Tap(to))
    return true
  }

  override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
    super.onInitializeAccessibilityNodeInfo(info)
    info.isScrollable = true
    info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD)
    info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD)
    // The stops are reported as an integer range with the current index as its value.
    info.setRangeInfo(
      AccessibilityNodeInfo.RangeInfo.obtain(
        AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_INT,
        0f,
        (titles.size - 1).toFloat(),
        index.toFloat(),
      ),
    )
  }

  /** The off stop at rest is drawn as a ring instead of a filled knob. */
  private fun isRing(): Boolean = firstIsOff && index == 0 && dragX == null

  // Stops are spread evenly between the centres of the track's rounded ends.
  private fun stopX(i: Int): Float {
    val radius = height / 2f
    // With one stop it sits at the left end; this also avoids dividing by zero.
    if (titles.size <= 1) return radius
    // Example: width 300, height 40, four stops give radius 20 and x = 20, 106.7, 193.3, 280.
    return radius + (width - radius * 2) * i / (titles.size - 1)
  }

  /**
   * An empty list gives 0. On a tie, minBy keeps the lower index.
   */
  private fun nearestStop(x: Float): Int =
    if (titles.isEmpty()) 0 else titles.indices.minBy { abs(stopX(it) - x) }

  /** Moves the thumb to the stop [to], with an overshoot animation when [animated]. */
  private fun snapTo(from: Int, to: Int, animated: Boolean) {
    // Only one snap animation runs at a time.
    animator?.cancel()
    animator = null
    val target = stopX(to)
    // Clearing dragX makes onDraw use the stop's own position.
    if (!animated) {
      dragX = null
      return
    }
    // Starts from the finger or the mid-flight thumb when there is one, so the release glides from
    // there.
    animator = ValueAnimator.ofFloat(dragX ?: stopX(from), target).apply {
      duration = 250
      interpolator = OvershootInterpolator(0.82f)
      addUpdateListener {
        dragX = it.animatedValue as Float
        invalidate()
      }
      addListener(object : Animator.AnimatorListener {
        override fun onAnimationEnd(a: Animator) {
          // The position goes back to stopX(index), which also lets the ring show again.
          dragX = null
          invalidate()
        }
        override fun onAnimationCancel(a: Animator) {}
        override fun onAnimationRepeat(a: Animator) {}
        override fun onAnimationStart(a: Animator) {}
      })
      start()
    }
  }
}

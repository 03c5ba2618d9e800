package app.harp.composer.talk

import android.animation.Animator
import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.os.Build
import android.util.AttributeSet
import android.view.Gravity
import android.view.WindowInsets
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import app.harp.android.R
import app.harp.designsystem.L10n
import app.harp.designsystem.Tokens.Font
import app.harp.designsystem.Tokens.SemanticColor
import app.harp.designsystem.applyHarpType
import app.harp.enginecore.TalkModeMachine.Overlay
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * The Talk-mode capture tray: a bottom-centred radial dome, a mirrored waveform
 * of recent voice levels and a hint label. The dome and the bars are drawn on
 * the Canvas; the hint label is a real `AppCompatTextView`.
 */
class TalkOverlayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    private val hint = AppCompatTextView(context)

    private val domePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    // Normalized levels, newest first: the centre bar shows the newest and both
    // sides mirror older ones outward. Trimmed to one slot per bar from the
    // centre to an edge.
    private val history = ArrayList<Float>()

    /**
     * Starts HIDDEN so the first hint state counts as appearing and fades in.
     */
    private var renderedOverlay: Overlay = Overlay.HIDDEN
    /**
     * Always replaced with a new array, never written in place, because applyColors keeps the old
     * array as its `from` palette.
     */
    private var domeColors = IntArray(COLOR_STOP_COUNT)

    // Position of the second dome gradient stop; breathes while release-to-send shows.
    private var glowStop = HALO_INNER_ALPHA

    // Current dome lift (0…1), animated toward the latest level.
    private var domeLevel = 0f

    private var colorAnimator: ValueAnimator? = null
    private var levelAnimator: ValueAnimator? = null
    private var breathAnimator: ValueAnimator? = null

    // Bottom system-bar inset, refreshed in onApplyWindowInsets.
    private var safeBottom = 0

    init {
        id = R.id.attach_talk_talk_overlay
        visibility = GONE
        alpha = 0f
        isClickable = false
        isFocusable = false
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        // ViewGroups skip onDraw unless this is cleared; the dome and bars depend on it.
        setWillNotDraw(false)

        hint.id = R.id.attach_talk_talk_hint
        hint.gravity = Gravity.CENTER
        hint.applyHarpType(Font.callout)
        addView(hint)

        // Starting on the send palette means a first release-to-send appearance has no colour
        // shift.
        domeColors = palette(Overlay.RELEASE_TO_SEND)
        barPaint.color = ink(Overlay.RELEASE_TO_SEND)
        hint.setTextColor(barPaint.color)
    }

    // --- Public render API -----------------------------------------------------

    /** Shows the overlay state: `HIDDEN` fades it out, a hint state fades it in and recolours. */
    fun render(overlay: Overlay) {
        val previous = renderedOverlay
        // Repeating a state would restart animations and re-announce the same hint.
        if (overlay == previous) return
        val appearing = previous == Overlay.HIDDEN
        renderedOverlay = overlay

        when (overlay) {
            Overlay.HIDDEN -> {
                stopBreathing()
                liftDome(0f)
                // A cancelled fade does not run its end action, so only the latest fade can hide
                // the view.
                animate().cancel()
                animate().alpha(0f).setDuration(DURATION_MS).withEndAction {
                    // Only honour the completion if no reopen happened meanwhile.
                    if (renderedOverlay == Overlay.HIDDEN) {
                        visibility = GONE
                        history.clear()
                    }
                }.start()
            }
            Overlay.RELEASE_TO_SEND, Overlay.RELEASE_TO_CANCEL -> {
                hint.text = if (overlay == Overlay.RELEASE_TO_SEND) {
                    L10n.talkReleaseToSend(context)
                } else {
                    L10n.talkReleaseToCancel(context)
                }
                applyColors(overlay) // also starts or stops the breathing glow
                if (appearing) {
                    // Drops levels left over from an earlier session before the tray shows.
                    history.clear()
                    visibility = VISIBLE
                    animate().cancel()
                    animate().alpha(1f).setDuration(DURATION_MS).start()
                }
                announce(hint.text)
            }
        }
        invalidate()
    }

    /** Adds one RMS level to the front of the waveform history. */
    fun pushLevel(rms: Float) {
        // Levels arriving during the fade-out or while gone are dropped.
        if (renderedOverlay == Overlay.HIDDEN) return
        history.add(0, TalkLevel.normalize(rms))
        // 41 bars keep 21 slots: slot 0 is the centre bar, slots 1…20 feed one bar on each side.
        while (history.size > RENDER_BARS / 2 + 1) history.removeAt(history.size - 1)
        liftDome(history[0])
        invalidate()
    }

    // --- Measure / sizing ----------------------------------------------------

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // At most 42% of the display height, never more than the parent allows.
        var height = (resources.displayMetrics.heightPixels * OVERLAY_SURFACE_FRACTION).roundToInt()
        // An UNSPECIFIED spec carries no usable size, so only the display fraction applies.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            height = min(height, MeasureSpec.getSize(heightMeasureSpec))
        }
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The dome shader's matrix is built from the view size.
        rebuildDome()
    }

    override fun onApplyWindowInsets(insets: WindowInsets): WindowInsets {
        val bottom = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            insets.getInsets(WindowInsets.Type.systemBars()).bottom
        } else {
            @Suppress("DEPRECATION") insets.systemWindowInsetBottom
        }
        // barAreaTop depends on the inset, so the hint and bars move only when it changes.
        if (bottom != safeBottom) {
            safeBottom = bottom
            requestLayout()
            invalidate()
        }
        return insets
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        applyColors(renderedOverlay) // re-resolve the palette live across day/night
        rebuildDome()                // ...and rebuild the shaders for the new tones
        invalidate()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Detaching stops the breathing; only release-to-send breathes, so only it restarts here.
        if (renderedOverlay == Overlay.RELEASE_TO_SEND) startBreathing()
    }

    override fun onDetachedFromWindow() {
        animate().cancel()
        // A cancelled fade-out skips its end action, so settle the hidden state here.
        if (renderedOverlay == Overlay.HIDDEN) {
            alpha = 0f
            visibility = GONE
            history.clear()
        }
        // Counts as cancelled, so the colours stay at the last animated frame.
        colorAnimator?.cancel()
        levelAnimator?.cancel()
        stopBreathing()
        super.onDetachedFromWindow()
    }

    // --- Layout / drawing ----------------------------------------------------

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Hint label: side padding on both sides, its bottom one padding above the bar row.
        val padding = hdp(H_PADDING)
        // barAreaTop can be negative on a short view; the AT_MOST bound is clamped to zero.
        val hintTop = barAreaTop() - padding
        val hintWidth = (width - 2 * padding).coerceAtLeast(0)
        hint.measure(
            MeasureSpec.makeMeasureSpec(hintWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(hintTop.coerceAtLeast(0), MeasureSpec.AT_MOST),
        )
        hint.layout(padding, hintTop - hint.measuredHeight, padding + hintWidth, hintTop)
    }

    override fun onDraw(canvas: Canvas) {
        // Dome fill, then the waveform bars.
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), domePaint)
        drawBars(canvas)
    }

    private fun rebuildDome() {
        // A zero-size matrix would collapse the gradient, so nothing is painted until a size
        // exists.
        if (width == 0 || height == 0) {
            domePaint.shader = null
            return
        }
        // A unit radial gradient stretched into an ellipse centred on the bottom
        // edge: 85% of the width across, the full height tall, plus up to 18%
        // more height as the level rises.
        val yScale = height * (1f + domeLevel * DOME_LIFT)
        // Stops must rise: glowStop swings 0.18…0.42, staying below the 0.62 edge stop. CLAMP
        // extends the transparent last stop past the ellipse.
        val shader = RadialGradient(
            0f, 0f, 1f, domeColors, floatArrayOf(0f, glowStop, GLOW_STOP_EDGE, 1f), Shader.TileMode.CLAMP,
        )
        val matrix = Matrix()
        // Example: width 1080, height 800, level 1 gives radii 918 × 944 px.
        matrix.setScale(width * GLOW_RX_FRACTION, yScale)
        // Centred on the bottom edge, so only the upper half of the ellipse is visible.
        matrix.postTranslate(width / 2f, height.toFloat())
        shader.setLocalMatrix(matrix)
        domePaint.shader = shader
    }

    private fun drawBars(canvas: Canvas) {
        val weight = hdp(BAR_WEIGHT_DP).toFloat()
        val spacing = hdp(BAR_SPACING_DP).toFloat()
        val maxHeight = hdp(BAR_MAX_HEIGHT_DP).toFloat()
        val minHeight = hdp(BAR_MIN_HEIGHT_DP).toFloat()
        // Example at density 2: 41 × 6 + 40 × 8 = 566 px, centred by startX.
        val contentWidth = RENDER_BARS * weight + (RENDER_BARS - 1) * spacing
        val startX = (width - contentWidth) / 2f
        // Bars are centred vertically in the bar row.
        val centreY = barAreaTop() + maxHeight / 2f

        for (index in 0 until RENDER_BARS) {
            // Index 20 is the anchor; indices 0 and 40 both map to slot 20.
            val anchorDistance = abs(index - RENDER_BARS / 2)
            val bell = TalkWaveform.envelope(index, RENDER_BARS)
            // Slots not yet filled draw as level 0, which barHeight raises to minHeight.
            val level = if (anchorDistance < history.size) history[anchorDistance] else 0f
            val barHeight = TalkWaveform.barHeight(level, bell, minHeight, maxHeight)
            val left = startX + index * (weight + spacing)
            val top = centreY - barHeight / 2f
            // Fully rounded bar ends.
            canvas.drawRoundRect(
                left, top, left + weight, top + barHeight,
                weight / 2f, weight / 2f, barPaint,
            )
        }
    }

    // --- Recolour --------------------------------------------------------------

    private fun applyColors(overlay: Overlay) {
        val target = palette(overlay)
        val targetInk = ink(overlay)
        // Cancelling first makes `from` the current frame, so an interrupted recolour continues
        // from where it stopped.
        colorAnimator?.cancel()
        val from = domeColors
        val fromInk = barPaint.color
        val evaluator = ArgbEvaluator()
        // One flag per animator, so a new recolour's flag is unaffected by cancelling this one.
        var cancelled = false
        colorAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = DURATION_MS
            addUpdateListener {
                val t = animatedFraction
                domeColors = IntArray(COLOR_STOP_COUNT) { index ->
                    evaluator.evaluate(t, from[index], target[index]) as Int
                }
                barPaint.color = evaluator.evaluate(t, fromInk, targetInk) as Int
                hint.setTextColor(barPaint.color)
                rebuildDome()
                invalidate()
            }
            // cancel() calls onAnimationCancel before onAnimationEnd, so the end listener below
            // sees the flag.
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
                override fun onAnimationCancel(animation: Animator) { cancelled = true }
            })
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
                override fun onAnimationCancel(animation: Animator) {}

                override fun onAnimationEnd(animation: Animator) {
                    if (cancelled) return
                    // Settle exactly on the target palette (a cancelled recolour
                    // must NOT snap the half-transitioned frame to its endpoint).
                    domeColors = target
                    barPaint.color = targetInk
                    hint.setTextColor(barPaint.color)
                    rebuildDome()
                    invalidate()
                }
            })
            start()
        }
        if (overlay == Overlay.RELEASE_TO_SEND) {
            startBreathing()
        } else {
            stopBreathing()
            glowStop = HALO_INNER_ALPHA
        }
    }

    private fun startBreathing() {
        // Repeated starts from render and onAttachedToWindow must not stack animators.
        if (breathAnimator != null) return
        breathAnimator = ValueAnimator.ofFloat(HALO_INNER_ALPHA, HALO_INNER_ALPHA_HI).apply {
            // 1.6 s each way with REVERSE, so one full breath takes 3.2 s.
            duration = BREATH_HALF_CYCLE_MS
            repeatMode = ValueAnimator.REVERSE
            repeatCount = ValueAnimator.INFINITE
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener {
                glowStop = it.animatedValue as Float
                rebuildDome()
                invalidate()
            }
            start()
        }
    }

    private fun stopBreathing() {
        breathAnimator?.cancel()
        breathAnimator = null
        // Rebuilds only when the stop actually moved, avoiding a shader rebuild on every hint
        // change.
        if (glowStop != HALO_INNER_ALPHA) {
            glowStop = HALO_INNER_ALPHA
            rebuildDome()
            invalidate()
        }
    }

    private fun liftDome(target: Float) {
        levelAnimator?.cancel()
        // Starts from the current lift, so a new level each push redirects the animation without a
        // jump.
        levelAnimator = ValueAnimator.ofFloat(domeLevel, target).apply {
            duration = DURATION_MS
            addUpdateListener {
                domeLevel = it.animatedValue as Float
                rebuildDome()
                invalidate()
            }
            start()
        }
    }

    private fun announce(text: CharSequence) {
        announceForAccessibility(text)
    }

    // --- Geometry / colour helpers --------------------------------------------

    /** Top of the 44dp bar row, which sits above the safe area, a bottom gap and a padding. */
    private fun barAreaTop(): Int = height - safeBottom - hdp(BAR_ROW_GAP_DP) -
        hdp(H_PADDING) - hdp(BAR_MAX_HEIGHT_DP)

    /**
     * The dome gradient stops: the glow colour at the centre, the base colour at
     * the glow stop and at 62%, then the base colour fully transparent at the edge.
     */
    private fun palette(overlay: Overlay): IntArray {
        val base = color(TalkOverlayPalette.base(overlay))
        return intArrayOf(
            color(TalkOverlayPalette.glow(overlay)),
            base,
            base,
            base and 0x00FFFFFF,
        )
    }

    private fun ink(overlay: Overlay): Int = color(TalkOverlayPalette.ink(overlay))

    /** Resolves a colour token against the current theme. */
    private fun color(token: SemanticColor): Int = ContextCompat.getColor(context, token.res)

    /**
     * Rounds half up: 3 dp at density 2.625 is 7.875 + 0.5, giving 8 px.
     */
    private fun hdp(dp: Int): Int = (dp * resources.displayMetrics.density + 0.5f).toInt()

    private companion object {
        /** Share of the display height the tray takes at most. */
        const val OVERLAY_SURFACE_FRACTION = 0.42f

        const val H_PADDING = 32 // dp: hint side padding and the gap on each side of the bar row

        const val BAR_MAX_HEIGHT_DP = 44
        const val BAR_MIN_HEIGHT_DP = 3
        const val BAR_WEIGHT_DP = 3
        const val BAR_SPACING_DP = 4
        const val BAR_ROW_GAP_DP = 44 // free space at the bottom, above the safe area

        const val DURATION_MS = 150L
        const val BREATH_HALF_CYCLE_MS = 1600L

        /** Resting position of the glow stop; breathing swings it up to [HALO_INNER_ALPHA_HI]. */
        const val HALO_INNER_ALPHA = 0.18f
        const val HALO_INNER_ALPHA_HI = 0.42f

        /** Horizontal radius of the dome as a share of the width. */
        const val GLOW_RX_FRACTION = 0.85f

        // Odd, so exactly one centre bar with 20 mirrored bars on each side.
        const val RENDER_BARS = 41 // anchor + mirrored sides

        /** Extra dome height per unit of level. */
        const val DOME_LIFT = 0.18f

        /** Last opaque stop of the dome gradient. */
        const val GLOW_STOP_EDGE = 0.62f

        // Must match the colours from palette and the four stops in rebuildDome.
        const val COLOR_STOP_COUNT = 4
        const val END_X = 1.35f
        const val START_X = 0.5f
    }
}

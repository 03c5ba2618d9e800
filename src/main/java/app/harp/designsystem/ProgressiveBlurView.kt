/*
 * Draws a blurred, edge-faded copy of what a bound source view shows under this view. On the
 * RenderEffect path, each frame copies the source at quarter resolution into a reused bitmap and
 * fades it with an alpha gradient. The bitmap is then stretched to full size and softened by a
 * blur RenderEffect set on this view, and a pre-draw listener keeps it in step with the source.
 * Otherwise it paints a gradient of the fallback color.
 */
package app.harp.designsystem

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RenderEffect
import android.graphics.Shader
import android.os.Build
import android.view.View
import android.view.ViewTreeObserver

/**
 * Programmatic progressive blur over a bound source view.
 */
class ProgressiveBlurView(
    context: Context,
    private val edge: BlurEdge,
) : View(context) {

    private val backdropPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val gradientPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * DST_IN keeps the existing bitmap pixels and multiplies them by this paint's alpha, so only
     * the gradient's alpha matters, not its color.
     */
    private val maskPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
    }
    private val viewOrigin = IntArray(2)
    private val sourceOrigin = IntArray(2)
    private val dstRect = Rect()

    private var source: View? = null
    private var backdrop: Bitmap? = null
    private var backdropCanvas: Canvas? = null
    /**
     * These hold the size and color the current shaders were built for; a mismatch triggers a
     * rebuild.
     */
    private var cachedMaskHeight = 0
    private var cachedFallbackHeight = 0
    private var cachedFallbackColor = Color.TRANSPARENT

    // Redraw whenever the source view has pending changes.
    private val sourcePreDraw = ViewTreeObserver.OnPreDrawListener {
        val view = source
        // Invalidating only when the source has pending changes avoids a redraw on every pass, and
        // returning true lets the pass continue.
        if (view != null && view.isDirty) {
            invalidate()
        }
        true
    }

    init {
        isClickable = false
        isFocusable = false
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    fun bind(source: View) {
        this.source = source
        invalidate()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The blur effect and the listener are set up only on the RenderEffect path, which needs
        // API 31 for setRenderEffect.
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            edgeBlurTreatment(Build.VERSION.SDK_INT) == EdgeBlurTreatment.RenderEffect
        ) {
            installBlur()
            viewTreeObserver.addOnPreDrawListener(sourcePreDraw)
        }
    }

    override fun onDetachedFromWindow() {
        viewTreeObserver.takeIf { it.isAlive }?.removeOnPreDrawListener(sourcePreDraw)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            setRenderEffect(null)
        }
        backdrop = null
        backdropCanvas = null
        super.onDetachedFromWindow()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Forces drawFallback to rebuild its gradient on the next draw even if the height and
        // color compare equal.
        cachedFallbackHeight = 0
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        if (width == 0 || height == 0) return
        when (edgeBlurTreatment(Build.VERSION.SDK_INT)) {
            EdgeBlurTreatment.RenderEffect -> drawBackdrop(canvas)
            EdgeBlurTreatment.TranslucentScrim -> drawFallback(canvas)
        }
    }

    private fun drawBackdrop(canvas: Canvas) {
        val sourceView = source ?: return
        val bitmap = backdropForSize()
        // The canvas is kept across frames, and backdropForSize nulls it whenever the bitmap is
        // replaced, so it always targets the current bitmap.
        val bitmapCanvas = backdropCanvas ?: Canvas(bitmap).also { backdropCanvas = it }
        val scaleX = bitmap.width.toFloat() / width.toFloat()
        val scaleY = bitmap.height.toFloat() / height.toFloat()

        // Filling first clears the previous frame from the reused bitmap and gives areas the
        // source leaves transparent the fallback color.
        bitmapCanvas.drawColor(edgeBlurFallbackColor().resolve(context))
        getLocationInWindow(viewOrigin)
        sourceView.getLocationInWindow(sourceOrigin)

        val saved = bitmapCanvas.save()
        bitmapCanvas.scale(scaleX, scaleY)
        // The translation comes after the scale, so it is in full-size pixels. With the source at
        // window y 0 and this view at y 1800, the source moves up 1800px and lands at the bitmap's
        // top.
        bitmapCanvas.translate(
            (sourceOrigin[0] - viewOrigin[0]).toFloat(),
            (sourceOrigin[1] - viewOrigin[1]).toFloat(),
        )
        sourceView.draw(bitmapCanvas)
        // Restoring before the mask keeps the mask rectangle in unscaled bitmap pixels.
        bitmapCanvas.restoreToCount(saved)

        if (cachedMaskHeight != bitmap.height || maskPaint.shader == null) {
            val stops = edgeBlurGradientArgb(edge, Color.BLACK)
            maskPaint.shader = LinearGradient(
                0f,
                0f,
                0f,
                bitmap.height.toFloat(),
                stops.first,
                stops.second,
                Shader.TileMode.CLAMP,
            )
            cachedMaskHeight = bitmap.height
        }
        bitmapCanvas.drawRect(
            0f,
            0f,
            bitmap.width.toFloat(),
            bitmap.height.toFloat(),
            maskPaint,
        )

        // Drawing the quarter-size bitmap into the full view rect upscales it, and the blur
        // RenderEffect on this view then softens the output.
        dstRect.set(0, 0, width, height)
        canvas.drawBitmap(bitmap, null, dstRect, backdropPaint)
    }

    private fun drawFallback(canvas: Canvas) {
        val color = edgeBlurFallbackColor().resolve(context)
        if (
            cachedFallbackHeight != height ||
            cachedFallbackColor != color ||
            gradientPaint.shader == null
        ) {
            val stops = edgeBlurGradientArgb(edge, color)
            gradientPaint.shader = LinearGradient(
                0f,
                0f,
                0f,
                height.toFloat(),
                stops.first,
                stops.second,
                Shader.TileMode.CLAMP,
            )
            cachedFallbackHeight = height
            cachedFallbackColor = color
        }
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), gradientPaint)
    }

    // Backdrop is rendered at quarter resolution.
    private fun backdropForSize(): Bitmap {
        val scale = 4
        // Integer division turns a 1080x300 view into a 270x75 bitmap. Any side under 4px is kept
        // at 1 instead of 0, which createBitmap would reject.
        val targetWidth = (width / scale).coerceAtLeast(1)
        val targetHeight = (height / scale).coerceAtLeast(1)
        val current = backdrop
        if (
            current == null ||
            current.width != targetWidth ||
            current.height != targetHeight
        ) {
            backdropCanvas = null
            return Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888)
                .also { backdrop = it }
        }
        return current
    }

    private fun installBlur() {
        val radius = context.dp(edgeBlurRadiusDp())
        setRenderEffect(
            RenderEffect.createBlurEffect(radius, radius, Shader.TileMode.CLAMP),
        )
    }
}

package app.harp.designsystem

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.view.View

/**
 * The brand mark: a harp frame with three strings, drawn from [HarpMarkGeometry] in its 100-unit
 * design square, scaled to the view's shorter side and centred ([markTransform]).
 */
class HarpMarkView(context: Context) : View(context) {
    private var color: Tokens.SemanticColor = Tokens.Color.textPrimary
    private val matrix = Matrix()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    // The frame passes through the strings' ends: the pillar at the left, the neck along their
    // tops and the soundboard along their bottoms, meeting where both lines cross.
    private val frame = Path().apply {
        moveTo(33f, 20f)
        lineTo(68f, 31f)
        lineTo(33f, 83.5f)
        close()
    }

    fun setColor(color: Tokens.SemanticColor) {
        this.color = color
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The mark's transform depends only on the view's size.
        matrix.setValues(markTransform(w.toFloat(), h.toFloat()).matrixValues)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        paint.color = color.resolve(context)
        canvas.save()
        canvas.concat(matrix)
        paint.strokeWidth = HarpMarkGeometry.FRAME_STROKE
        canvas.drawPath(frame, paint)
        paint.strokeWidth = HarpMarkGeometry.STRING_STROKE
        for ((x, top, bottom) in HarpMarkGeometry.strings) canvas.drawLine(x, top, x, bottom, paint)
        canvas.restore()
    }
}

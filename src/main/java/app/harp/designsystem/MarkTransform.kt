/*
 * Holds a uniform scale-then-translate mapping from mark coordinates to frame points, offered both
 * as a point mapper and as Android matrix values.
 */
package app.harp.designsystem

/**
 * Scale + translate a point from mark coordinates into frame points.
 */
data class MarkTransform(
    val scale: Float,
    val translateX: Float,
    val translateY: Float,
) {
    /**
     * Scale first, then translate: with scale 2 and translate (10, 5), the point (3, 4) maps to
     * (16, 13).
     */
    fun map(x: Float, y: Float): Pair<Float, Float> =
        Pair(x * scale + translateX, y * scale + translateY)

    /** Android matrix values (row-major 3x3) for `Matrix.setValues`. */
    val matrixValues: FloatArray
        get() = floatArrayOf(
            scale, 0f, translateX,
            0f, scale, translateY,
            0f, 0f, 1f,
        )
}

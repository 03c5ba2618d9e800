/*
 * Holds the mark's constants in a 100-unit design space, with helpers that map design points into
 * view coordinates and size the tile corners.
 */
package app.harp.designsystem

object HarpMarkGeometry {
    const val DESIGN_SIZE = 100f
    const val TRANSLATE_X = 1f
    const val TRANSLATE_Y = 2f
    const val FRAME_STROKE = 6.5f
    const val STRING_STROKE = 3.6f
    const val TILE_MARK_RATIO = 5f / 6f

    val strings: List<Triple<Float, Float, Float>> = listOf(
        Triple(42f, 23f, 70f),
        Triple(51f, 25.5f, 56.5f),
        Triple(60f, 28.5f, 43f)
    )

    /**
     * The radius scales linearly with size, so an 80 dp tile gets an 18 dp radius.
     */
    fun tileRadiusDp(sizeDp: Float): Float = sizeDp * 18f / 80f

    /**
     * Builds a fresh transform on every call.
     */
    fun mapPoint(x: Float, y: Float, viewWidth: Float, viewHeight: Float): Pair<Float, Float> {
        return markTransform(viewWidth, viewHeight).map(x, y)
    }
}

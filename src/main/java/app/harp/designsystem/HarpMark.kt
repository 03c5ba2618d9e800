/*
 * Scales the square mark design to fit a view's shorter side and centres it there.
 */
package app.harp.designsystem

fun markTransform(viewWidth: Float, viewHeight: Float): MarkTransform {
    val side = minOf(viewWidth, viewHeight)
    val s = side / HarpMarkGeometry.DESIGN_SIZE
    // For a 200x100 view: side 100, scale 1, offsetX 50+1=51, offsetY 0+2=2.
    val offsetX = (viewWidth - side) / 2f + (HarpMarkGeometry.TRANSLATE_X * s)
    val offsetY = (viewHeight - side) / 2f + (HarpMarkGeometry.TRANSLATE_Y * s)
    return MarkTransform(s, offsetX, offsetY)
}

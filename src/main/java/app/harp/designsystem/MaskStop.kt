package app.harp.designsystem

/**
 * One alpha stop of a progressive alpha mask: position along the axis
 * and the alpha to draw there (0 = fully hidden, 1 = fully shown).
 */
data class MaskStop(val location: Float, val alpha: Float)

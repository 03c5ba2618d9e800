/*
 * Corner shape held by ButtonChrome: capsule, a fixed dp radius, or none.
 */
package app.harp.designsystem

sealed interface ButtonCorner {
    data object Capsule : ButtonCorner

    data class Fixed(val radiusDp: Float) : ButtonCorner

    data object None : ButtonCorner
}

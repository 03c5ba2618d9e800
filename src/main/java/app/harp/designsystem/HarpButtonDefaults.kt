/*
 * Shared button constants: a system-glass flag and icon sizes in dp.
 */
package app.harp.designsystem

object HarpButtonDefaults {
    const val usesSystemGlass = false

    val ICON_POINT_SIZE_DP = 16f
    val CARD_ICON_POINT_SIZE_DP = 15f
}

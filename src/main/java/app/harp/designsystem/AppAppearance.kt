package app.harp.designsystem

import android.content.res.Configuration
import android.view.Window
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Syncs the system-bar icon colour to the current night mode so status/nav-bar icons stay
 * visible in both light and dark mode.
 */
object AppAppearance {
    /**
     * Reads night mode from this window's context at call time, so it must run again after a
     * light/dark change or the bar icons keep the old contrast.
     */
    fun apply(window: Window) {
        // Dark appearance gets light icons, light appearance gets dark icons.
        val isDarkAppearance =
            (window.context.resources.configuration.uiMode and
                Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.isAppearanceLightStatusBars = !isDarkAppearance
        controller.isAppearanceLightNavigationBars = !isDarkAppearance
    }
}

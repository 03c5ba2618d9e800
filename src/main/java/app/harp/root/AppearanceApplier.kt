package app.harp.root

import androidx.appcompat.app.AppCompatDelegate

import app.harp.engine.Preferences

/**
 * Translates the persisted [Preferences.Appearance] into the platform night mode.
 */
object AppearanceApplier {
    /** Apply `appearance` as the default night mode for every activity. */
    fun apply(appearance: Preferences.Appearance) {
        val nightMode =
            when (appearance) {
                Preferences.Appearance.SYSTEM -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
                Preferences.Appearance.LIGHT -> AppCompatDelegate.MODE_NIGHT_NO
                Preferences.Appearance.DARK -> AppCompatDelegate.MODE_NIGHT_YES
            }
        // This is the process-wide default, so it affects every AppCompat activity, not just the
        // caller.
        AppCompatDelegate.setDefaultNightMode(nightMode)
    }
}

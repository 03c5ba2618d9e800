package app.harp.root

/**
 * Whether the status-bar icons draw light for the current [surface] and
 * system [nightMode].
 *
 * The onboarding surface always uses light icons; the main and
 * startup-failure surfaces follow the night mode.
 */
fun statusBarIconsLight(
    surface: RootSurface,
    nightMode: Boolean,
): Boolean =
    when (surface) {
        RootSurface.MAIN -> nightMode
        // Onboarding ignores nightMode, so its icons stay light even in light mode.
        RootSurface.ONBOARDING -> true
        RootSurface.STARTUP_FAILURE -> nightMode
    }

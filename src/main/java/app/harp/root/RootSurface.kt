package app.harp.root

/**
 * The top-level surfaces Harp can show: the onboarding flow, the main
 * surface, and the startup-failure screen.
 */
enum class RootSurface {
    /** The first-run onboarding flow. */
    ONBOARDING,

    /** The main app surface. */
    MAIN,

    /** The screen shown when startup failed. */
    STARTUP_FAILURE,
}

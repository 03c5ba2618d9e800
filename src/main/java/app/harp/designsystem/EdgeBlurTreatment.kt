package app.harp.designsystem

/**
 * Chooses how an edge strip is drawn; EdgeScrimView draws the scrim case.
 */
internal enum class EdgeBlurTreatment {
    /** Blur the content beneath the strip via a `RenderEffect`. */
    RenderEffect,

    /** A graded translucent scrim instead of a blur. */
    TranslucentScrim,
}

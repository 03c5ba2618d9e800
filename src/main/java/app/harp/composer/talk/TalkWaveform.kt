package app.harp.composer.talk

import kotlin.math.abs

/**
 * Waveform geometry: the bell-envelope weight per bar — 1.0 at the anchor,
 * falling toward the extremes of the mirrored sides — and the pixel height a
 * level drives.
 */
object TalkWaveform {
    /** Bell weight in (0, 1] for a bar at [index] of a [count]-bar row. */
    fun envelope(index: Int, count: Int): Float {
        val anchor = count / 2
        val span = anchor + 1
        // Example, 41 bars: anchor 20, span 21; index 0 gives 1 − 20/21 ≈ 0.048, so edge bars
        // never reach zero.
        return 1f - abs(index - anchor).toFloat() / span
    }

    /** The bar's pixel height: `max(minHeight, maxHeight · level · envelope)`. */
    fun barHeight(level: Float, envelope: Float, minHeight: Float, maxHeight: Float): Float =
        maxOf(minHeight, maxHeight * level * envelope)
}

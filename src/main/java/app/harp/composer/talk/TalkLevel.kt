package app.harp.composer.talk

import kotlin.math.log10
import kotlin.math.max

/**
 * Voice-level math: dBFS mapped onto a fixed −50…0 dB window, so the meter has a
 * real floor instead of saturating on any non-zero input.
 */
object TalkLevel {
    /**
     * Normalizes raw linear PCM RMS to 0…1 on the fixed −50…0 dB window. The
     * −120 dBFS floor (1e-6 linear) keeps `log10` off zero for digital silence.
     */
    fun normalize(rms: Float): Float {
        // Floor example: digital silence gives −120 dBFS, far below the −50 dB window, so it reads
        // 0.
        val dbfs = 20.0 * log10(max(rms.toDouble(), 1e-6))
        val window = -50.0
        // Example: rms 0.01 is −40 dBFS, (−40 + 50) / 50 = 0.2; rms 1.0 reads 1.
        return (((dbfs - window) / -window).toFloat()).coerceIn(0f, 1f)
    }
}

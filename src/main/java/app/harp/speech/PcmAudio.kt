package app.harp.speech

import java.io.OutputStream
import kotlin.math.min
import kotlin.math.sqrt

/** Pure PCM helpers so frame handling can be tested without Android I/O. */
object PcmAudio {

    fun writeLittleEndianInt16(samples: ShortArray, count: Int, out: OutputStream) {
        require(count in 0..samples.size) { "count=$count out of bounds 0..${samples.size}" }
        if (count == 0) return
        out.write(shortsToLittleEndianBytes(samples, count))
    }

    fun shortsToLittleEndianBytes(samples: ShortArray, count: Int = samples.size): ByteArray {
        require(count in 0..samples.size) { "count=$count out of bounds 0..${samples.size}" }
        // Two bytes per sample, low byte first; for example -2 (0xFFFE) becomes 0xFE, 0xFF.
        val bytes = ByteArray(count shl 1)
        for (i in 0 until count) {
            val v = samples[i].toInt()
            bytes[i shl 1] = (v and 0xFF).toByte()
            // The 0xFF mask keeps only the high byte of the sign-extended value.
            bytes[(i shl 1) + 1] = ((v ushr 8) and 0xFF).toByte()
        }
        return bytes
    }

    /**
     * Instant RMS level (~0..1). It is intentionally lightweight and does not allocate. A gain spreads normal
     * speech over more of the range; the result is capped at 1.
     */
    fun rmsLevel(samples: ShortArray, count: Int = samples.size): Float {
        require(count in 0..samples.size) { "count=$count out of bounds 0..${samples.size}" }
        // Empty input returns 0 instead of dividing by zero.
        if (count == 0) return 0f
        var sum = 0.0
        for (i in 0 until count) {
            // Dividing by 32768 maps samples into -1.0 up to just below 1.0.
            val v = samples[i] / INT16_SCALE
            sum += v * v
        }
        val rms = sqrt(sum / count)
        // With gain 8, an RMS of 0.05 gives 0.4, and any RMS of 0.125 or more gives 1.
        return min(1.0, rms * LEVEL_GAIN).toFloat()
    }

    /** Raw Int16 range, used to normalize PCM samples. */
    private const val INT16_SCALE = 32768.0

    /** Dimensionless amplitude-to-level scale. */
    private const val LEVEL_GAIN = 8.0
}

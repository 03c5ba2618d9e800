package app.harp.speech

import java.io.ByteArrayOutputStream

/** Pure encoding of a mono 16-bit PCM sample buffer as a WAVE file. */
object WavCodec {
    const val DEFAULT_SAMPLE_RATE = 16_000
    const val CHANNELS = 1
    const val BITS_PER_SAMPLE = 16
    const val HEADER_SIZE = 44

    /** Frame [pcm] (mono, signed, 16-bit-per-sample little-endian) as a WAVE file's bytes. */
    fun encode(pcm: ByteArray, sampleRate: Int = DEFAULT_SAMPLE_RATE): ByteArray {
        require(sampleRate > 0) { "sampleRate must be positive: $sampleRate" }
        // Kept as Long so sizes up to 4 GiB still write as unsigned 32-bit values.
        val dataSize = pcm.size.toLong()
        val header = ByteArrayOutputStream(HEADER_SIZE).apply {
            writeAscii("RIFF")
            // RIFF size is the file length minus the 8 bytes of "RIFF" and this field. For 32,000
            // bytes of PCM, the file is 32,044 bytes and this field is 32,036.
            writeUInt32LE(36 + dataSize)
            writeAscii("WAVE")
            writeAscii("fmt ")
            writeUInt32LE(16) // PCM fmt chunk size
            writeUInt16LE(1) // audio format: PCM
            writeUInt16LE(CHANNELS)
            writeUInt32LE(sampleRate.toLong())
            // Byte rate: at 16,000 Hz, mono, 16-bit, this is 32,000 bytes per second.
            writeUInt32LE(sampleRate.toLong() * CHANNELS * BITS_PER_SAMPLE / 8)
            writeUInt16LE(CHANNELS * BITS_PER_SAMPLE / 8) // block align
            writeUInt16LE(BITS_PER_SAMPLE)
            writeAscii("data")
            writeUInt32LE(dataSize)
        }.toByteArray()
        return header + pcm
    }

    private fun ByteArrayOutputStream.writeAscii(s: String) {
        s.forEach { write(it.code) }
    }

    private fun ByteArrayOutputStream.writeUInt16LE(v: Int) {
        write(v and 0xff)
        write((v ushr 8) and 0xff)
    }

    private fun ByteArrayOutputStream.writeUInt32LE(v: Long) {
        write((v and 0xff).toInt())
        write(((v ushr 8) and 0xff).toInt())
        write(((v ushr 16) and 0xff).toInt())
        write(((v ushr 24) and 0xff).toInt())
    }
}

package app.harp.speech

/**
 * Keeps Int16 PCM frame alignment state across arbitrary stream chunks.
 *
 * A 16-bit PCM byte pair may be split between chunks. Only whole frames are returned; a final odd byte is
 * retained and placed before the next chunk's bytes on the next [append].
 */
class PcmFrameAligner {
    private var leftoverByte: Byte? = null

    /**
     * Adds [chunk] to any retained byte and returns complete Int16 frames; an odd tail is retained.
     *
     * Empty input returns no frames. Oversized input is valid: the method returns every newly complete frame
     * and retains at most one unmatched byte for the next call.
     */
    fun append(chunk: ByteArray): ByteArray {
        // startingLeftover is true when no byte is carried over.
        val startingLeftover = leftoverByte == null
        val availableBytes = chunk.size + if (startingLeftover) 0 else 1
        // Fewer than two bytes means an empty chunk, or one byte with nothing carried; that byte
        // is kept.
        if (availableBytes < SAMPLE_BYTE_COUNT) {
            if (chunk.isNotEmpty()) {
                leftoverByte = chunk.single()
            }
            return ByteArray(0)
        }

        // Clearing the lowest bit rounds down to an even count; 7 available bytes complete 6.
        val completedBytes = availableBytes and SAMPLE_PAIR_MASK
        val completed = ByteArray(completedBytes)
        var destinationOffset = 0
        // The carried byte becomes the low byte of the first frame.
        leftoverByte?.let { carried ->
            completed[0] = carried
            destinationOffset = 1
        }
        val sourceBytes = completedBytes - destinationOffset
        chunk.copyInto(completed, destinationOffset, 0, sourceBytes)

        // With one carried byte and a 4-byte chunk, 4 bytes complete, 3 come from the chunk, and
        // chunk[3] is kept.
        leftoverByte = if (sourceBytes < chunk.size) chunk[sourceBytes] else null
        return completed
    }

    fun reset() {
        leftoverByte = null
    }

    private companion object {
        const val SAMPLE_BYTE_COUNT = 2
        const val SAMPLE_PAIR_MASK = -1 xor 1
    }
}

package app.harp.iwork

/**
 * Decompresses raw Snappy blocks.
 *
 * The format is not the framing variant of Snappy but a bare block:
 * a varint uncompressed length, followed by elements (literals and back
 * references) until that many bytes have been produced.
 */
object Snappy {
    /**
     * Decompress [input]. [maxOutput] caps the declared uncompressed size;
     * anything beyond it is rejected before allocating.
     */
    fun decode(
        input: ByteArray,
        maxOutput: Int,
    ): ByteArray {
        if (input.isEmpty()) throw corrupt()

        // Read the varint holding the uncompressed length.
        val (declared, start) = readVarint(input, 0)
        // declared is a Long and is checked against the Int cap before toInt(), so the size passed
        // to ByteArray always fits in an Int and never goes over maxOutput.
        if (declared < 0 || declared > maxOutput) throw corrupt()

        val output = ByteArray(declared.toInt())
        var written = 0
        var position = start

        // Loop through and write all bytes that have been decompressed to the output array.
        while (position < input.size) {
            val tag = input[position].toInt() and 0xFF
            position += 1
            when (tag and 0x03) {
                // Literal: the upper 6 bits hold the length.
                0x00 -> {
                    var length = tag ushr 2
                    if (length < 60) {
                        length += 1
                    } else {
                        // If the field value is 60, 61, 62, or 63, the length is
                        // stored in 1 to 4 following bytes in
                        // little-endian byte order, plus 1.
                        val extra = length - 59
                        if (extra !in 1..4 || position + extra > input.size) throw corrupt()
                        // A field of 60 reads 1 extra byte and 63 reads 4. For example, field 61
                        // with bytes 0x10 0x27 gives 0x2710 = 10000, so the literal is 10001
                        // bytes.
                        length = readLittleEndian(input, position, extra) + 1
                        position += extra
                    }
                    // A 4-byte length can set the sign bit of the Int and come out negative; that
                    // case is rejected here.
                    if (length < 0 ||
                        length > input.size - position ||
                        length > output.size - written
                    ) {
                        throw corrupt()
                    }

                    input.copyInto(output, written, position, position + length)
                    written += length
                    position += length
                }
                // Copy with 1-byte offset
                0x01 -> {
                    // The length is 4..11 and comes from tag bits 2-4. Tag bits 5-7 are the top 3
                    // bits of an 11-bit offset (0..2047). For example, tag 0x2D gives length 7 and
                    // offset 256 plus the next byte.
                    val length = 4 + ((tag ushr 2) and 0x07)
                    if (position >= input.size) throw corrupt()
                    val offset = ((tag ushr 5) shl 8) or (input[position].toInt() and 0xFF)
                    position += 1
                    written = copy(output, written, offset, length)
                }
                // Copy with 2-byte offset
                0x02 -> {
                    // The upper 6 tag bits give a length of 1..64.
                    val length = (tag ushr 2) + 1
                    if (position + 2 > input.size) throw corrupt()
                    val offset = readLittleEndian(input, position, 2)
                    position += 2
                    written = copy(output, written, offset, length)
                }
                // Copy with 4-byte offset
                else -> {
                    val length = (tag ushr 2) + 1
                    if (position + 4 > input.size) throw corrupt()
                    // An offset read from 4 bytes can be negative as an Int; copy() rejects
                    // anything not positive.
                    val offset = readLittleEndian(input, position, 4)
                    position += 4
                    written = copy(output, written, offset, length)
                }
            }
        }

        // The output must be filled exactly. Input that ends early leaves written short and is
        // rejected.
        if (written != output.size) throw corrupt()
        return output
    }

    private fun copy(
        output: ByteArray,
        written: Int,
        offset: Int,
        length: Int,
    ): Int {
        var written = written

        // The offset must point back into bytes already written, so 0 and anything before the
        // start are rejected, as is any run past the declared size.
        if (offset <= 0 || offset > written || written + length > output.size) throw corrupt()

        // Destination and source may overlap, which is exactly how Snappy
        // run-length encodes; copy byte by byte through the output array.
        repeat(length) {
            // Overlap in practice: with offset 1 and length 4, the last byte is repeated four
            // times.
            output[written] = output[written - offset]
            written += 1
        }
        return written
    }

    private fun readVarint(
        bytes: ByteArray,
        start: Int,
    ): Varint {
        var value = 0L
        var shift = 0
        var position = start

        // The shift cap allows at most 10 bytes. A longer varint, or input ending with the
        // continuation bit set, falls through to corrupt().
        while (position < bytes.size && shift <= 63) {
            val byte = bytes[position++].toInt() and 0xFF
            value = value or ((byte and 0x7F).toLong() shl shift)
            if (byte and 0x80 == 0) return Varint(value, position)
            shift += 7
        }
        throw corrupt()
    }

    private fun readLittleEndian(
        bytes: ByteArray,
        start: Int,
        count: Int,
    ): Int {
        var value = 0

        for (i in 0 until count) {
            // Byte i fills bits 8i..8i+7. With count 4 the top byte can set the sign bit.
            value = value or ((bytes[start + i].toInt() and 0xFF) shl (i * 8))
        }
        return value
    }

    private fun corrupt() = IWorkConversionException(IWorkConversionException.Reason.UNREADABLE)

    // A decoded varint and the index just past it.
    private data class Varint(
        val value: Long,
        val next: Int,
    )
}

/*
 * Decodes an iWork archive stream into a list of objects. decompress first joins every framed
 * chunk into one buffer. parse then walks that buffer as back-to-back records: a varint header
 * length, a protobuf header, then raw payload bodies whose sizes the header lists. fields is the
 * shared protobuf scanner, used on both headers and nested payload descriptors, and readVarint
 * underlies both. Any malformed or over-limit input ends in an UNREADABLE IWorkConversionException
 * rather than partial output.
 */
package app.harp.iwork

import java.io.ByteArrayOutputStream

/**
 * Parser for iWork's compressed protobuf container (`.iwa`).
 *
 * iWork writes one or more Snappy frames. Each frame has a three-byte
 * little-endian length; type 0 is Snappy and type 1 is uncompressed.
 */
internal object Iwa {
    /**
     * Caps on object count, fields per message, a single frame's size and the total decompressed
     * size, which bound the work one input can cause.
     */
    private const val MAX_OBJECTS = 200_000
    private const val MAX_FIELDS = 100_000
    private const val MAX_CHUNK_BYTES = 64 * 1024 * 1024
    private const val MAX_DECOMPRESSED_BYTES = 128 * 1024 * 1024

    /**
     * type is whatever varint the descriptor's field 1 held, and bytes is a slice copied out of
     * the decompressed buffer.
     */
    data class Payload(
        val type: Int,
        val bytes: ByteArray,
    )

    /**
     * identifier stays 0 when the header has no field 1, and payloads keep the order in which the
     * header listed their descriptors.
     */
    data class Object(
        val identifier: Long,
        val payloads: List<Payload>,
    )

    /**
     * next is the index just past the varint's last byte, so callers resume reading there.
     */
    private data class Varint(val value: Long, val next: Int)

    /** Protobuf field carrying either a varint (wire type 0) or raw bytes (wire types 1, 2 and 5). */
    data class Field(
        val number: Int,
        val wireType: Int,
        val varint: Long?,
        val bytes: ByteArray?,
    )

    /**
     * Objects come back in stream order, and empty input yields an empty list.
     */
    fun parse(bytes: ByteArray): List<Object> {
        val data = decompress(bytes)
        val objects = mutableListOf<Object>()
        var offset = 0
        while (offset < data.size) {
            if (objects.size >= MAX_OBJECTS) throw unreadable()
            // Length of the header describing this object.
            val infoLength = readVarint(data, offset)
            val infoStart = infoLength.next
            // Checked against the remaining byte count instead of adding to infoStart, so a huge
            // length cannot overflow Int before the check.
            if (infoLength.value < 0 || infoLength.value > data.size - infoStart) throw unreadable()
            val infoEnd = infoStart + infoLength.value.toInt()
            // Payload bodies start right after the header, so offset moves there before any
            // payload is sliced.
            offset = infoEnd

            var identifier = 0L
            val payloadLengths = mutableListOf<Pair<Int, Int>>()
            // A repeated field 1 overwrites the earlier identifier, while each field 2 adds one
            // payload.
            for (field in fields(data, infoStart, infoEnd)) {
                when (field.number) {
                    // Object identifier
                    1 -> identifier = field.varint ?: throw unreadable()
                    // One entry per payload
                    2 -> {
                        val nested = field.bytes ?: throw unreadable()
                        // A missing type or length stays 0, so a descriptor without field 3 gives
                        // an empty payload.
                        var type = 0
                        var length = 0
                        for (nestedField in fields(nested)) {
                            when (nestedField.number) {
                                // Payload type
                                1 -> type = (nestedField.varint ?: throw unreadable()).toInt()
                                // Payload length
                                3 -> length = (nestedField.varint ?: throw unreadable()).toInt()
                            }
                        }
                        // Catches varints that become negative after toInt.
                        if (length < 0) throw unreadable()
                        payloadLengths += type to length
                    }
                }
            }

            val payloads = mutableListOf<Payload>()
            // Bodies sit back to back in descriptor order: with lengths 10 and 4 after a header
            // ending at 50, the slices are 50–60 and 60–64.
            for ((type, length) in payloadLengths) {
                if (length > data.size - offset) throw unreadable()
                payloads += Payload(type, data.copyOfRange(offset, offset + length))
                offset += length
            }
            objects += Object(identifier, payloads)
        }
        return objects
    }

    /**
     * Scans only [start, end) and keeps fields in order, duplicates included; parse relies on this
     * to read a header inside the larger buffer without copying it.
     */
    fun fields(bytes: ByteArray, start: Int = 0, end: Int = bytes.size): List<Field> {
        val output = mutableListOf<Field>()
        var offset = start
        while (offset < end) {
            if (output.size >= MAX_FIELDS) throw unreadable()
            val key = readVarint(bytes, offset)
            // The low three bits are the wire type, so key 0x12 gives field 2 with wire type 2,
            // and 0x08 gives field 1 with wire type 0.
            val number = (key.value ushr 3).toInt()
            val wireType = (key.value and 0x7).toInt()
            if (number <= 0) throw unreadable()
            offset = key.next
            // Only wire types 0, 1, 2 and 5 are accepted; group and unknown types end parsing.
            when (wireType) {
                0 -> {
                    val value = readVarint(bytes, offset)
                    offset = value.next
                    // readVarint stops only at the array's end, so this confirms the value stayed
                    // inside end.
                    if (offset > end) throw unreadable()
                    output += Field(number, wireType, value.value, null)
                }
                // Fixed-width values are kept as raw bytes and not turned into numbers.
                1 -> {
                    if (offset + 8 > end) throw unreadable()
                    output += Field(number, wireType, null, bytes.copyOfRange(offset, offset + 8))
                    offset += 8
                }
                2 -> {
                    val length = readVarint(bytes, offset)
                    offset = length.next
                    if (length.value < 0 || length.value > end - offset) throw unreadable()
                    val value = bytes.copyOfRange(offset, offset + length.value.toInt())
                    offset += length.value.toInt()
                    output += Field(number, wireType, null, value)
                }
                5 -> {
                    if (offset + 4 > end) throw unreadable()
                    output += Field(number, wireType, null, bytes.copyOfRange(offset, offset + 4))
                    offset += 4
                }
                else -> throw unreadable()
            }
        }
        return output
    }

    /**
     * Frames are read one after another, and their decoded bytes are appended in order.
     */
    private fun decompress(bytes: ByteArray): ByteArray {
        val output = ByteArrayOutputStream()
        var offset = 0
        while (offset < bytes.size) {
            // Each frame header is four bytes: a type byte, then the length.
            if (offset + 4 > bytes.size) throw unreadable()
            val type = bytes[offset].toInt() and 0xff
            // For header bytes 00 10 02 00, the type is 0 and the length is 0x10 + (0x02 shl 8) =
            // 528.
            val length = (bytes[offset + 1].toInt() and 0xff) or
                ((bytes[offset + 2].toInt() and 0xff) shl 8) or
                ((bytes[offset + 3].toInt() and 0xff) shl 16)
            offset += 4
            if (length > MAX_CHUNK_BYTES || offset + length > bytes.size) throw unreadable()
            val chunk = bytes.copyOfRange(offset, offset + length)
            offset += length
            val decoded = when (type) {
                // The decoder is passed the budget still left, and the check below covers stored
                // frames too.
                0 -> Snappy.decode(chunk, MAX_DECOMPRESSED_BYTES - output.size())
                1 -> chunk
                else -> throw unreadable()
            }
            if (output.size() + decoded.size > MAX_DECOMPRESSED_BYTES) throw unreadable()
            output.write(decoded)
        }
        return output.toByteArray()
    }

    /**
     * Decodes a base-128 varint, seven bits per byte, low group first. Bytes AC 02 give 0x2C + (2
     * shl 7) = 300, with next = start + 2. It reads at most ten bytes, and input that ends
     * mid-varint is unreadable.
     */
    private fun readVarint(bytes: ByteArray, start: Int): Varint {
        var result = 0L
        var shift = 0
        var offset = start
        while (offset < bytes.size && shift <= 63) {
            val byte = bytes[offset++].toInt()
            result = result or ((byte and 0x7f).toLong() shl shift)
            if (byte and 0x80 == 0) return Varint(result, offset)
            shift += 7
        }
        throw unreadable()
    }

    private fun unreadable(): IWorkConversionException =
        IWorkConversionException(IWorkConversionException.Reason.UNREADABLE)
}

package app.harp.deepseek

import app.harp.openaicompat.SSEEvent
import app.harp.openaicompat.SSEParser
import java.io.ByteArrayOutputStream

/**
 * Byte-level front end of [SSEParser]: buffers the body as it arrives, splits it into lines on
 * LF or CRLF and decodes each whole line as UTF-8, so a character split across reads stays intact.
 */
internal class SSEDecoder {
    private val parser = SSEParser()
    private val pending = ByteArrayOutputStream()

    /** Feed the next bytes of the body (copied, so the caller may reuse its array). */
    fun push(bytes: ByteArray): List<SSEEvent> {
        // What is pending holds no line break, so the search starts at the new bytes.
        val from = pending.size()
        pending.write(bytes)
        val buffered = pending.toByteArray()
        val events = mutableListOf<SSEEvent>()
        var start = 0
        for (i in from until buffered.size) {
            if (buffered[i] != '\n'.code.toByte()) continue
            val end = if (i > start && buffered[i - 1] == '\r'.code.toByte()) i - 1 else i
            events += parser.push(String(buffered, start, end - start, Charsets.UTF_8))
            start = i + 1
        }
        pending.reset()
        pending.write(buffered, start, buffered.size - start)
        return events
    }

    /** The body ended: a last unterminated line is parsed, then any event still held is flushed. */
    fun end(): List<SSEEvent> {
        val rest = pending.toByteArray()
        pending.reset()
        val events = if (rest.isEmpty()) emptyList() else parser.push(String(rest, Charsets.UTF_8).removeSuffix("\r"))
        return events + parser.end()
    }
}

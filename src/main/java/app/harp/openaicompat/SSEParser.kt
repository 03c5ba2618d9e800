package app.harp.openaicompat

/**
 * Incremental SSE framing over already-split lines: comment lines and unknown fields
 * are ignored; one event dispatches per blank-line boundary.
 */
class SSEParser {
    private val data = StringBuilder()
    private var event = ""
    private var hasData = false  // an empty data field still counts as a data line

    /**
     * Push one already-terminated line (terminator stripped); returns the event(s) the
     * blank-line boundary completed, if any.
     */
    fun push(line: String): List<SSEEvent> {
        if (line.isEmpty()) {
            return dispatch()  // blank line dispatches the accumulated event
        }
        if (line.startsWith(":")) {
            return emptyList()  // comment
        }
        // Only the first colon splits. 'data: {"a":1}' keeps its inner colon in the value.
        val colon = line.indexOf(':')
        val field: String
        var value: String
        if (colon >= 0) {
            field = line.substring(0, colon)
            // Exactly one leading space after the colon is stripped.
            value = line.substring(colon + 1).removePrefix(" ")
        } else {
            field = line; value = ""  // bare field name with an empty value
        }
        when (field) {
            "event" -> event = value
            "data" -> {
                // Example: the lines 'data: a', 'data' and 'data: b' yield "a\n\nb".
                if (hasData) data.append('\n')
                data.append(value)
                hasData = true
            }
        }
        return emptyList()
    }

    /** Call after the final line — flushes a trailing event the stream left unterminated. */
    fun end(): List<SSEEvent> = dispatch()

    private fun dispatch(): List<SSEEvent> {
        // Repeated blank lines therefore dispatch nothing after the first.
        if (!hasData) {  // data-less events dispatch nothing but still reset the type
            event = ""
            return emptyList()
        }
        // An empty or absent event type dispatches as message.
        val dispatched = SSEEvent(event = event.ifEmpty { "message" }, data = data.toString())
        // The buffers reset only after a dispatch, so the next event starts empty.
        data.setLength(0)
        hasData = false
        event = ""
        return listOf(dispatched)
    }
}

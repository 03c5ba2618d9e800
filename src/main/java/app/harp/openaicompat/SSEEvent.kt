package app.harp.openaicompat

/**
 * One complete server-sent event: the accumulated `event:` type and `data:` payload,
 * with multiple `data:` lines joined by `\n` and an absent `event` defaulting to
 * `message`.
 */
data class SSEEvent(
    val event: String,
    val data: String,
)

package app.harp.chat

/**
 * An inline notice under an assistant reply: the stopped marker, a refusal, a formatted error or
 * a plain information line from a template part.
 */
sealed interface Notice {
    data object Stopped : Notice
    data object Refused : Notice
    data class Error(val message: String) : Notice
    data class Info(val text: String) : Notice
}

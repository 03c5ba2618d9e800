package app.harp.chat

/**
 * Binds formatErrorMessage to this fragment as a plain string-mapping function.
 */
private fun ChatFragment.formatErrorMessageRef(): (String) -> String =
    { message -> formatErrorMessage(message) }

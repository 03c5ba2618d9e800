package app.harp.importing

/**
 * Why an import failed. Thrown by the parser and the archive reader, and carried in
 * [ImportResult.Failure].
 */
sealed class ImportError(message: String) : Exception(message) {
    /** The share does not exist (HTTP 404 or a non-zero `code`). */
    data object NotFound : ImportError("not_found")

    /** Nothing importable was left after parsing. */
    data object Empty : ImportError("empty")

    /** The pasted text is not a share link. */
    data object InvalidLink : ImportError("invalid_link")

    data class Network(override val message: String) : ImportError(message)

    /** The archive cannot be read, e.g. `cannot_open_zip` or `format_version_N`. */
    data class ArchiveUnsupported(val reason: String) : ImportError(reason)

    /** The data is not in the expected shape, e.g. `not_json` or `missing_messages`. */
    data class UnexpectedFormat(val reason: String) : ImportError(reason)
}

package app.harp.providerkit

/** Run-level provider error. */
class ProviderError(
    val kind: ProviderErrorKind,
    message: String,
    val status: Int? = null,
    val serviceCode: String? = null,
    /** Trace id of the failed request, when known. */
    val traceId: String? = null,
) : Exception(message.ifEmpty { kind.rawValue }) {
    override val message: String = message.ifEmpty { kind.rawValue }

    // The exception message, which already falls back to the kind's raw value.
    val errorDescription: String get() = message
}

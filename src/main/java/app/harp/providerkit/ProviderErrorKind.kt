/*
 * Enumerates provider failure classes, each with a raw string that ProviderError uses as its
 * message when given an empty one.
 */
package app.harp.providerkit

/** The failure class of a provider error. */
enum class ProviderErrorKind(val rawValue: String) {
    HTTP("http"),
    STREAM("stream"),
    NETWORK("network"),
    INTERRUPTED("interrupted"),
    PROTOCOL("protocol"),
    UNAUTHORIZED("unauthorized"),
    /**
     * Raw values use camelCase, so they differ from the constant names.
     */
    INSUFFICIENT_BALANCE("insufficientBalance"),
    RATE_LIMITED("rateLimited"),
    CANCELLED("cancelled"),
}

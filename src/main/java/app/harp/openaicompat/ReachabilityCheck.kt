package app.harp.openaicompat

import app.harp.providerkit.AuthHeaderType

/**
 * The outcome of checking that a configured model can reach its endpoint.
 */
sealed interface ReachabilityCheck {
    /** The endpoint answered; carries the status code and the auth header that worked, if any. */
    data class Reachable(val statusCode: Int, val detectedAuthHeader: AuthHeaderType?) : ReachabilityCheck

    /**
     * Everything that went wrong, collapsed to a reason plus the server's response
     * detail where available.
     * - `statusCode`/`statusText`: the HTTP response status, absent when no response
     *   was received.
     * - `serverMessage`: an optional server-provided message about the failure.
     */
    data class Unreachable(
        val error: ReachabilityError,
        val statusCode: Int? = null,
        val statusText: String? = null,
        val serverMessage: String? = null,
    ) : ReachabilityCheck
}

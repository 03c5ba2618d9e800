/*
 * Reachability outcome: success carries a status and an optional auth header, while failure
 * carries a message and an optional status.
 */
package app.harp.providerkit

sealed interface ReachabilityResult {
    data class Reachable(
        val statusCode: Int,
        val detectedAuthHeader: AuthHeaderType?,
    ) : ReachabilityResult

    data class Unreachable(
        val statusCode: Int?,
        val message: String,
    ) : ReachabilityResult
}

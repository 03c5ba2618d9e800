/*
 * Pairs a discovery result with an optional detected auth header type, which defaults to null.
 */
package app.harp.providerkit

data class ModelProbeResult(
    val result: ModelDiscoveryResult,
    val detectedAuthHeader: AuthHeaderType? = null,
)

/*
 * Reports a model lookup as either a list of model IDs or a coded failure with a message.
 */
package app.harp.providerkit

sealed interface ModelDiscoveryResult {
    data class Success(
        val modelIds: List<String>,
    ) : ModelDiscoveryResult

    data class Failure(
        val code: ModelDiscoveryError,
        val message: String,
    ) : ModelDiscoveryResult
}

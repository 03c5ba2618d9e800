/*
 * Five reasons model discovery can fail, from missing configuration to request errors.
 */
package app.harp.providerkit

public enum class ModelDiscoveryError {
    NO_BASE_URL,

    NO_API_KEY,

    AUTH_FAILED,

    NO_MODELS,

    REQUEST_FAILED,
}

package app.harp.openaicompat

/**
 * The reason an endpoint cannot be reached: pre-flight validation failures plus the
 * outcomes of the reachability probe.
 */
enum class ReachabilityError {
    /**
     * Pre-flight validation failures come first. The rest are probe outcomes.
     */
    NO_BASE_URL,
    NO_API_KEY,
    AUTH_FAILED,
    MODELS_NOT_FOUND,
    SERVER_ERROR,
    NETWORK_ERROR,
    HTTP,
}

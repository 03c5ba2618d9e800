package app.harp.engine.account

/**
 * The Harp cloud backend endpoints.
 */
object HarpCloudEndpoints {
    /**
     * Compile-time constant, inlined at each use, so dependent modules need recompiling after a
     * change.
     */
    const val BASE_URL: String = "https://cloud.example"
}

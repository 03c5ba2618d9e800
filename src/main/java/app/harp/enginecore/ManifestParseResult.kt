/*
 * Parsing outcome: a parsed update manifest, or the reason it was rejected.
 */
package app.harp.enginecore

sealed interface ManifestParseResult {
    data class Valid(val manifest: UpdateManifest) : ManifestParseResult
    data class Invalid(val reason: String) : ManifestParseResult
}

/*
 * Result of validating a custom provider draft: either a usable setup with any detected auth
 * header, or a model-discovery failure.
 */
package app.harp.engine

import app.harp.providerkit.AuthHeaderType
import app.harp.providerkit.CustomProviderSetup
import app.harp.providerkit.ModelDiscoveryResult

sealed interface CustomDraftValidation {
    data class Valid(
        val setup: CustomProviderSetup,
        val detectedAuthHeader: AuthHeaderType?,
    ) : CustomDraftValidation

    data class Invalid(val error: ModelDiscoveryResult.Failure) : CustomDraftValidation
}

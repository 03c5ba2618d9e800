/*
 * Pairs a provider ID with a model ID to identify one chosen model.
 */
package app.harp.engine

import app.harp.domain.ProviderID

data class ProviderSelection(val providerId: ProviderID, val modelId: String)

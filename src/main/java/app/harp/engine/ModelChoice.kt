/*
 * Pairs a provider's id and name with one of its models.
 */
package app.harp.engine

import app.harp.domain.ProviderID
import app.harp.providerkit.ModelInfo

data class ModelChoice(
    val providerId: ProviderID,
    val providerName: String,
    val model: ModelInfo,
)

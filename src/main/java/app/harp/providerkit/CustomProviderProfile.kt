/*
 * Stores a serializable custom provider with its connection, model configs, default model and
 * creation and update times.
 */
package app.harp.providerkit

import app.harp.domain.ProviderID
import kotlinx.serialization.Serializable

@Serializable
data class CustomProviderProfile(
    val id: String,
    val name: String,
    val presetId: String? = null,
    val enabled: Boolean = true,
    val connection: ProviderConnection,
    val models: List<CustomModelConfig> = emptyList(),
    val defaultModelId: String? = null,
    val createdAt: Long,
    val updatedAt: Long,
) {
    /**
     * A getter without a backing field, so it is rebuilt from id on each read and left out of the
     * serialized form.
     */
    val providerID: ProviderID get() = ProviderID(id)
}

/*
 * Serializable record of one provider credential, with an enable flag and timestamps.
 */
package app.harp.providerkit

import kotlinx.serialization.Serializable

@Serializable
data class ProviderKey(
    val id: String,
    val name: String = "",
    val credential: String,
    val enabled: Boolean,
    val createdAt: Long,
    val updatedAt: Long,
) {
    /**
     * Masks the credential with asterisks so the string form never shows the secret.
     */
    override fun toString(): String =
        "ProviderKey(id=$id, name=$name, credential=***, enabled=$enabled, " +
            "createdAt=$createdAt, updatedAt=$updatedAt)"
}

/*
 * Speaker of a message, serialized as lowercase "user" or "assistant".
 */
package app.harp.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class Role {
    @SerialName("user") USER,
    @SerialName("assistant") ASSISTANT,
}

/*
 * Serializable enum of wire protocols, where each constant's serial name equals its wireName so
 * the serialized and raw forms agree.
 */
package app.harp.providerkit

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ProviderProtocol(val wireName: String) {
    @SerialName("openai-compatible")
    OPENAI_CHAT("openai-compatible"),

    @SerialName("openai-responses")
    OPENAI_RESPONSES("openai-responses"),

    @SerialName("anthropic-compatible")
    ANTHROPIC_MESSAGES("anthropic-compatible"),
}

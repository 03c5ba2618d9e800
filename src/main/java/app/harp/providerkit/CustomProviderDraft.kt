/*
 * Holds a custom provider's entered settings before saving, defaulting to the OpenAI chat protocol
 * and no model.
 */
package app.harp.providerkit

data class CustomProviderDraft(
    val baseUrl: String,
    val apiKey: String,
    val protocol: ProviderProtocol = ProviderProtocol.OPENAI_CHAT,
    val model: String? = null,
) {
    /**
     * Masks apiKey so logging a draft never prints the key.
     */
    override fun toString(): String = "CustomProviderDraft(baseUrl=$baseUrl, apiKey=***, protocol=$protocol, model=$model)"
}

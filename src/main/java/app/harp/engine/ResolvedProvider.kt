/*
 * Bundles a chat provider with its API key; toString masks the key.
 */
package app.harp.engine

import app.harp.providerkit.ChatProvider

data class ResolvedProvider(val provider: ChatProvider, val apiKey: String) {
    override fun toString(): String = "ResolvedProvider(provider=${provider.id}, apiKey=***)"
}

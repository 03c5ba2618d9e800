/*
 * Implements the web tools provider so that both search and fetch throw a PROTOCOL ProviderError
 * with a fixed unavailable code, and their Nothing return types show that neither returns
 * normally.
 */
package app.harp.engine

import app.harp.providerkit.ProviderError
import app.harp.providerkit.ProviderErrorKind
import app.harp.providerkit.WebToolsProvider

internal object UnavailableWebTools : WebToolsProvider {
    override suspend fun search(query: String, apiKey: String): Nothing = unavailable()

    override suspend fun fetch(url: String, apiKey: String): Nothing = unavailable()

    private fun unavailable(): Nothing {
        throw ProviderError(ProviderErrorKind.PROTOCOL, "deepseek_tools_unavailable")
    }
}

/*
 * Suspending fun interface that yields a credential or null, and may throw ProviderError.
 */
package app.harp.providerkit

public fun interface ModelCredentialSource {
    @Throws(ProviderError::class)
    public suspend fun credential(): ModelCredential?
}

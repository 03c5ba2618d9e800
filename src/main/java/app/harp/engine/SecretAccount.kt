/*
 * Builds secret-store account names; each provider-scoped name joins a fixed prefix to the
 * provider string.
 */
package app.harp.engine

/** Keychain account names. */
object SecretAccount {
    fun harpAccountSession() = "harp.account.session"
    fun harpDeviceId() = "harp.account.device"

    fun apiKey(provider: String) = "apikey.$provider"
    fun apiKeyVault(provider: String) = "apikeys.$provider"
    fun providerKeys(provider: String) = "providerkeys.$provider"
}

package app.harp.engine.account

import app.harp.providerkit.ModelCredential
import app.harp.providerkit.ModelCredentialSource

/**
 * Supplies the managed model credential from [HarpAccountService], mapping
 * account-layer failures to `ProviderError`s.
 */
class HarpCloudCredentials(private val accounts: HarpAccountService) : ModelCredentialSource {

    override suspend fun credential(): ModelCredential = try {
        accounts.modelCredential()
    } catch (e: HarpAccountException) {
        // Only HarpAccountException is converted; every other exception type propagates to the
        // caller unchanged.
        throw e.asProviderError()
    }
}

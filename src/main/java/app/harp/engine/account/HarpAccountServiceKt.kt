/*
 * Translates account exceptions into provider errors. An HTTP 401 or a session-ended issue becomes
 * unauthorized, a network issue becomes network, and every other case becomes protocol.
 */
package app.harp.engine.account

import app.harp.enginecore.account.AccountIssue
import app.harp.providerkit.ProviderError
import app.harp.providerkit.ProviderErrorKind

/**
 * Maps a [HarpAccountException] onto a [ProviderError].
 */
internal fun HarpAccountException.asProviderError(): ProviderError {
    val kind = when {
        // The 401 status is checked before issue(), so it maps to unauthorized whatever issue that
        // exception reports.
        this is HarpAccountException.Http && status == 401 -> ProviderErrorKind.UNAUTHORIZED
        else -> when (issue()) {
            AccountIssue.SESSION_ENDED -> ProviderErrorKind.UNAUTHORIZED
            AccountIssue.NETWORK -> ProviderErrorKind.NETWORK
            else -> ProviderErrorKind.PROTOCOL
        }
    }
    // A null message becomes empty text, and the status is carried only for HTTP exceptions,
    // otherwise it is null.
    return ProviderError(kind, message.orEmpty(), (this as? HarpAccountException.Http)?.status)
}

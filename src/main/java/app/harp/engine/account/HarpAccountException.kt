/*
 * Models the failures of Harp account requests as IOException subtypes, each with a fixed message
 * and optional cause. issue() maps every failure to a user-facing AccountIssue. The HTTP case
 * keeps the status, the parsed API error and the trace id so that mapping can inspect them.
 */
package app.harp.engine.account

import app.harp.enginecore.account.AccountIssue

import java.io.IOException

internal sealed class HarpAccountException(message: String, cause: Throwable? = null) : IOException(message, cause) {
    class Network(cause: IOException) : HarpAccountException("Harp network request failed", cause)
    class Http(
        val status: Int,
        val error: HarpApiError,
        val traceId: String,
    ) : HarpAccountException("Harp HTTP $status (${error.code}, $traceId)")
    class InvalidResponse(cause: Throwable? = null) : HarpAccountException("Invalid Harp response", cause)
    class Storage(cause: Throwable? = null) : HarpAccountException("Harp session storage failed", cause)
    class SessionEnded : HarpAccountException("Harp session ended")
    class Sync(cause: Throwable) : HarpAccountException("Harp sync data could not be applied", cause)

    /**
     * The when is exhaustive over the sealed subclasses, so adding a subclass needs a new branch
     * here.
     */
    fun issue(): AccountIssue = when (this) {
        is Network -> AccountIssue.NETWORK
        is Storage -> AccountIssue.STORAGE
        is SessionEnded -> AccountIssue.SESSION_ENDED
        is Sync -> AccountIssue.SYNC
        is InvalidResponse -> AccountIssue.SERVER
        is Http -> when {
            // Branches are checked in order. A 401 with SESSION_REVOKED ends the session. A 401
            // with any other code falls through to the later checks and reaches SERVER if none
            // match.
            status == 401 && error.code in TERMINAL_SESSION_CODES -> AccountIssue.SESSION_ENDED
            status == 429 -> AccountIssue.TRY_LATER
            error.code in setOf("INVALID_OTP", "OTP_ALREADY_USED") -> AccountIssue.INVALID_CODE
            error.code in setOf("OTP_EXPIRED", "OTP_LOCKED") -> AccountIssue.CODE_EXPIRED
            error.code == "INVALID_GOOGLE_TOKEN" -> AccountIssue.GOOGLE
            error.code.startsWith("RECAPTCHA_") -> AccountIssue.RECAPTCHA
            else -> AccountIssue.SERVER
        }
    }

    companion object {
        internal val TERMINAL_SESSION_CODES = setOf("SESSION_REVOKED", "REFRESH_REUSED", "SESSION_EXPIRED", "INVALID_REFRESH_TOKEN")
    }
}

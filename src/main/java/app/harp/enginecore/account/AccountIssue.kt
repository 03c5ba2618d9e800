/*
 * Names twelve account issue kinds, from network and server faults to code and cancellation cases.
 */
package app.harp.enginecore.account

enum class AccountIssue {
    NETWORK, SERVER, STORAGE, SESSION_ENDED, INVALID_EMAIL, INVALID_CODE,
    CODE_EXPIRED, TRY_LATER, GOOGLE, RECAPTCHA, CANCELLED, SYNC
}

/*
 * Account identity and balance; email may be null, and balanceMicro is a String.
 */
package app.harp.enginecore.account

data class AccountProfile(
    val id: String,
    val name: String,
    val email: String?,
    val balanceMicro: String
)

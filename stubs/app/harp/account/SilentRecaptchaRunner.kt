/*
 * Stand-in: the reCAPTCHA service and its SDK can't be had here, so this runner never produces a
 * token. It answers Unavailable, which the sign-in flow treats as "no captcha" (the email start
 * request goes without one). See README.
 */
package app.harp.account

import android.view.View

/** Acquires an invisible captcha token for the email sign-in request, hosted in [host]. */
class SilentRecaptchaRunner(private val host: View) {
    sealed interface Result {
        data class Token(val value: String) : Result {
            override fun toString(): String = "Token(***)"
        }
        data object Unavailable : Result
        data object Failed : Result
    }

    suspend fun acquire(): Result = Result.Unavailable
}

package app.harp.account

import android.app.Activity

import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException

import app.harp.enginecore.account.AccountIssue

import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException

/**
 * Asks Credential Manager for a Google ID token, which the account server exchanges for a session.
 * Backing out of the account picker is CANCELLED; every other failure is GOOGLE.
 */
object GoogleCredentialHelper {
    /**
     * The OAuth web client id the account server accepts tokens for. The sources carry none, so
     * until one is set every request answers GOOGLE without asking the system.
     */
    private const val SERVER_CLIENT_ID = ""

    sealed interface Result {
        data class Token(val idToken: String) : Result {
            override fun toString(): String = "Token(***)"
        }
        data class Failed(val issue: AccountIssue) : Result
    }

    suspend fun request(activity: Activity): Result {
        if (SERVER_CLIENT_ID.isEmpty()) return Result.Failed(AccountIssue.GOOGLE)
        val option = GetGoogleIdOption.Builder()
            .setFilterByAuthorizedAccounts(false)
            .setServerClientId(SERVER_CLIENT_ID)
            .build()
        val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
        return try {
            val credential = CredentialManager.create(activity).getCredential(activity, request).credential
            if (credential is CustomCredential &&
                credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
            ) {
                Result.Token(GoogleIdTokenCredential.createFrom(credential.data).idToken)
            } else {
                Result.Failed(AccountIssue.GOOGLE)
            }
        } catch (_: GetCredentialCancellationException) {
            Result.Failed(AccountIssue.CANCELLED)
        } catch (_: GetCredentialException) {
            Result.Failed(AccountIssue.GOOGLE)
        } catch (_: GoogleIdTokenParsingException) {
            Result.Failed(AccountIssue.GOOGLE)
        }
    }
}

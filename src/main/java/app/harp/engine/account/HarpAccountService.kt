/*
 * Keeps one signed-in account session, stored as JSON in the secret store, and mirrors its
 * lifecycle in a state machine published as a StateFlow. Sign-in, restore, refresh, sign-out and
 * delete run under a single mutex on the IO dispatcher: they read the stored session, call the
 * client, then write or clear storage and send a machine event. Authorized calls hold the lock
 * only while choosing a token and run the network call outside it. On an expired or replaced token
 * they retry once. Storage, crypto, JSON and date-parse failures surface as
 * HarpAccountException.Storage.
 */
package app.harp.engine.account

import app.harp.engine.SecretAccount
import app.harp.engine.SecretStore
import app.harp.enginecore.account.AccountProfile
import app.harp.enginecore.account.HarpAccountMachine
import app.harp.providerkit.ModelCredential
import app.harp.statekit.Transition
import java.io.IOException
import java.security.GeneralSecurityException
import java.time.Clock
import java.time.Instant
import java.time.format.DateTimeParseException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class HarpAccountService(
    private val secrets: SecretStore,
    internal val client: HarpAccountClient = HarpAccountClient(),
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val clock: Clock = Clock.systemUTC(),
) {
    /**
     * Serializes every session read, write and state change. A kotlinx Mutex is not reentrant, so
     * code already inside locked must never call locked again.
     */
    private val lock = Mutex()
    /**
     * Starts at SignedOut until restore or a sign-in moves it.
     */
    private val mutableState = MutableStateFlow<HarpAccountMachine.State>(HarpAccountMachine.State.SignedOut)
    val state: StateFlow<HarpAccountMachine.State> = mutableState.asStateFlow()
    val credentials = HarpCloudCredentials(this)

    /**
     * Reads without the lock and sends no event; unreadable storage counts as no session.
     */
    fun hasStoredSession(): Boolean = try {
        readUnexpiredSession() != null
    } catch (_: HarpAccountException.Storage) {
        false
    }

    /**
     * Sends Restore first so the machine is restoring before storage is read. A session whose
     * refresh token has expired leads to SignedOut without deleting it; storage errors send Failed
     * and are rethrown.
     */
    suspend fun restore() = locked {
        send(HarpAccountMachine.Event.Restore)
        try {
            val saved = readUnexpiredSession()
            if (saved == null) {
                send(HarpAccountMachine.Event.SignedOut)
            } else {
                send(HarpAccountMachine.Event.Authenticated(saved.auth.user.profile()))
            }
        } catch (error: HarpAccountException.Storage) {
            send(HarpAccountMachine.Event.Failed)
            throw error
        }
    }

    /**
     * Needs no session, so it skips the lock and the state machine.
     */
    suspend fun startEmail(email: String, captcha: String?, locale: String): HarpOtpChallenge =
        client.startEmail(email, captcha, locale)

    suspend fun verifyEmail(challengeId: String, email: String, code: String, deviceName: String, version: String) =
        signIn { client.verifyEmail(challengeId, email, code, device(deviceName, version)) }

    suspend fun google(idToken: String, deviceName: String, version: String) =
        signIn { client.google(idToken, device(deviceName, version)) }

    suspend fun profile(): AccountProfile = authorized { access ->
        client.account(access).user.profile()
    }

    suspend fun products(): HarpProducts = client.products()

    suspend fun devices(): HarpDevices = authorized { access -> client.devices(access) }

    suspend fun revoke(id: String): HarpStatus = authorized { access -> client.revoke(access, id) }

    /**
     * Works in three steps: take a session snapshot under the lock, fetch the balance outside it
     * pinned to that account, then lock again to save it. The balance is saved only if the same
     * session id is still stored and the state is still SignedIn; otherwise it is returned but not
     * saved.
     */
    suspend fun balance(): HarpBalance {
        val request = locked { requireSession() }
        val balance = authorized(request.auth.user.id) { access -> client.balance(access) }
        locked {
            val saved = read()
            if (saved?.auth?.session?.id == request.auth.session.id &&
                state.value is HarpAccountMachine.State.SignedIn
            ) {
                val auth = saved.auth.copy(
                    user = saved.auth.user.copy(creditBalanceMicro = balance.balanceMicro),
                )
                write(saved.copy(auth = auth))
                send(HarpAccountMachine.Event.Authenticated(auth.user.profile()))
            }
        }
        return balance
    }

    suspend fun ledger(limit: Int = 50, cursor: String? = null): HarpLedger = authorized { access ->
        client.ledger(access, limit, cursor)
    }

    suspend fun verifyGooglePurchase(productId: String, purchaseToken: String): HarpPurchase =
        authorized { access -> client.verifyGooglePurchase(access, productId, purchaseToken) }

    suspend fun signOut() = locked {
        val saved = requireSession()
        finish(HarpAccountMachine.Event.SignOut) { signOutRequest(this, saved) }
    }

    /**
     * Refreshes up front when a refresh is pending or the access token expires within 30 seconds.
     * An ACCESS_EXPIRED reply triggers one more refresh and a single retry; any other error
     * propagates.
     */
    suspend fun deleteAccount() = locked {
        var saved = requireSession()
        if (saved.pendingRefresh != null || saved.auth.session.expiresSoon()) {
            saved = refresh(saved)
        }
        try {
            finish(HarpAccountMachine.Event.Delete) { client.deleteAccount(saved.auth.session.accessToken) }
        } catch (error: HarpAccountException.Http) {
            if (!error.accessExpired) {
                throw error
            }
            saved = refresh(saved)
            finish(HarpAccountMachine.Event.Delete) { client.deleteAccount(saved.auth.session.accessToken) }
        }
    }

    internal suspend fun accountId(): String = locked { requireSession().auth.user.id }

    /**
     * Runs the action under the lock only while the given account is signed in. The action cannot
     * suspend and must not call locked methods on this service.
     */
    internal suspend fun <T> withActiveAccount(accountId: String, action: () -> T): T = locked {
        requireSession(accountId)
        action()
    }

    /**
     * Unlike authorized, this also refreshes a token close to expiry, because the token is handed
     * out as an API key together with its expiry in epoch seconds.
     */
    internal suspend fun modelCredential(): ModelCredential = locked {
        val saved = requireSession().let { candidate ->
            if (candidate.pendingRefresh != null || candidate.auth.session.expiresSoon()) {
                refresh(candidate)
            } else {
                candidate
            }
        }
        ModelCredential(
            baseUrl = client.modelBaseUrl,
            apiKey = saved.auth.session.accessToken,
            expiresAtEpochSeconds = Instant.parse(saved.auth.session.expiresAt).epochSecond,
        )
    }

    /**
     * The lock is held only to pick a token, and a refresh happens here only to resume one left
     * pending. Network errors other than ACCESS_EXPIRED or UNAUTHORIZED are not retried.
     */
    internal suspend fun <T> authorized(expectedAccountId: String? = null, call: suspend (String) -> T): T {
        val request = locked {
            requireSession(expectedAccountId).let { saved ->
                if (saved.pendingRefresh != null) refresh(saved) else saved
            }
        }
        return try {
            call(request.auth.session.accessToken)
        } catch (error: HarpAccountException.Http) {
            if (!error.accessExpired && !error.unknownAccessToken) {
                clearIfRevoked(request, error)
                throw error
            }
            // A different session id means the user signed out or in meanwhile. A changed token
            // with the same id means another caller already refreshed, so it is reused.
            // UNAUTHORIZED with an unchanged token is rethrown.
            val replacement = locked {
                val saved = requireSession(expectedAccountId)
                if (saved.auth.session.id != request.auth.session.id) {
                    throw HarpAccountException.SessionEnded()
                }
                when {
                    saved.auth.session.accessToken != request.auth.session.accessToken -> saved
                    error.accessExpired -> refresh(saved)
                    else -> throw error
                }
            }
            // The retry is attempted once; a second failure only clears a revoked session and is
            // rethrown.
            try {
                call(replacement.auth.session.accessToken)
            } catch (replacementError: HarpAccountException.Http) {
                clearIfRevoked(replacement, replacementError)
                throw replacementError
            }
        }
    }

    /**
     * Clears only if the stored session is still the one that failed, so a newer session saved
     * during the call survives.
     */
    private suspend fun clearIfRevoked(saved: SavedSession, error: HarpAccountException.Http) {
        if (!error.revoked) return
        locked {
            val current = read()
            if (current?.auth?.session?.id == saved.auth.session.id) {
                clear()
            }
        }
    }

    /**
     * Accepted only from SignedOut. After the network call, the write, the read-back check and the
     * event run as NonCancellable, so a cancel cannot leave a stored session with no SignedIn
     * state. A read-back mismatch clears storage and throws SessionEnded.
     */
    private suspend fun signIn(authenticate: suspend () -> HarpAuth) = locked {
        if (state.value != HarpAccountMachine.State.SignedOut) {
            throw HarpAccountException.InvalidResponse()
        }
        val auth = authenticate()
        withContext(NonCancellable) {
            write(SavedSession(auth = auth))
            val signedIn = read()
            if (signedIn?.auth != auth) {
                clear()
                throw HarpAccountException.SessionEnded()
            }
            send(HarpAccountMachine.Event.Authenticated(auth.user.profile()))
        }
    }

    /**
     * The event is sent before the call, and success clears storage. A revoked reply also clears,
     * since the server session is gone. If clear itself throws, its finally has already sent
     * SignedOut, so Failed is skipped then.
     */
    private suspend fun finish(event: HarpAccountMachine.Event, call: suspend () -> Unit) {
        send(event)
        try {
            call()
            withContext(NonCancellable) { clear() }
        } catch (error: HarpAccountException.Http) {
            if (error.revoked) clear() else send(HarpAccountMachine.Event.Failed)
            throw error
        } catch (error: HarpAccountException) {
            if (state.value != HarpAccountMachine.State.SignedOut) send(HarpAccountMachine.Event.Failed)
            throw error
        } catch (error: CancellationException) {
            if (state.value != HarpAccountMachine.State.SignedOut) send(HarpAccountMachine.Event.Failed)
            throw error
        }
    }

    /**
     * Reuses a stored pending request id if present. The 30 second window runs from its first
     * attempt: a refresh started at 1000 ms and retried at 31000 ms gives 30000 ≥ 30000, so the
     * session is cleared. Plain HTTP failures send Failed and keep the pending entry for a later
     * retry; revoked or UNAUTHORIZED replies clear storage, and UNAUTHORIZED becomes SessionEnded.
     */
    private suspend fun refresh(saved: SavedSession): SavedSession {
        send(HarpAccountMachine.Event.Refresh)
        try {
            val pending = saved.pendingRefresh ?: PendingRefresh(
                requestId = UUID.randomUUID().toString(),
                startedAt = clock.millis(),
            )
            val now = clock.millis()
            if (now - pending.startedAt >= REFRESH_REPLAY_WINDOW_MS) {
                clear()
                throw HarpAccountException.SessionEnded()
            }
            // The pending request is stored so an interrupted refresh is retried with the same request id.
            if (saved.pendingRefresh == null) {
                write(saved.copy(pendingRefresh = pending))
            }
            val refreshed = client.refresh(saved.auth.session.refreshToken, pending.requestId)
            return withContext(NonCancellable) {
                // The replacement has no pendingRefresh, which ends the replay.
                val replacement = SavedSession(auth = refreshed)
                write(replacement)
                val current = read()
                if (current != replacement) {
                    clear()
                    throw HarpAccountException.SessionEnded()
                }
                send(HarpAccountMachine.Event.Authenticated(refreshed.user.profile()))
                replacement
            }
        } catch (error: HarpAccountException.Http) {
            if (error.revoked || error.unknownAccessToken) {
                clear()
            } else {
                send(HarpAccountMachine.Event.Failed)
            }
            throw if (error.unknownAccessToken) HarpAccountException.SessionEnded() else error
        } catch (error: HarpAccountException) {
            // Failed is sent only while still Refreshing, because clear may already have moved the
            // state to SignedOut.
            if (state.value is HarpAccountMachine.State.Refreshing) send(HarpAccountMachine.Event.Failed)
            throw error
        } catch (error: CancellationException) {
            if (state.value is HarpAccountMachine.State.Refreshing) send(HarpAccountMachine.Event.Failed)
            throw error
        }
    }

    /**
     * Expiry at or before now plus 30 seconds counts as soon: with now 12:00:00, an expiresAt of
     * 12:00:30 is not after the limit, so this returns true.
     */
    private fun HarpSession.expiresSoon(): Boolean =
        !Instant.parse(expiresAt).isAfter(clock.instant().plusSeconds(30))

    /**
     * The in-memory state is checked before storage. An expired refresh token clears storage,
     * while an account mismatch throws without clearing anything.
     */
    private fun requireSession(expectedAccountId: String? = null): SavedSession {
        if (state.value !is HarpAccountMachine.State.SignedIn) throw HarpAccountException.SessionEnded()
        val saved = readUnexpiredSession()
        if (saved == null) {
            clear()
            throw HarpAccountException.SessionEnded()
        }
        if (expectedAccountId != null && expectedAccountId != saved.auth.user.id) {
            throw HarpAccountException.SessionEnded()
        }
        return saved
    }

    /**
     * The device id is created once and then reused from the secret store. The name is cut to 128
     * characters and the version to 64.
     */
    private fun device(name: String, appVersion: String): HarpDeviceInfo = storage {
        val account = SecretAccount.harpDeviceId()
        val id = secrets.read(account)
            ?: UUID.randomUUID().toString().also { secrets.write(it, account) }
        HarpDeviceInfo(
            deviceId = id,
            deviceName = name.take(128),
            platform = "android",
            appVersion = appVersion.take(64),
        )
    }

    private fun read(): SavedSession? = storage {
        secrets.read(SecretAccount.harpAccountSession())?.let { Json.decodeFromString<SavedSession>(it) }
    }

    /**
     * Uses refreshExpiresAt rather than the access token expiry, since an expired access token can
     * still be refreshed.
     */
    private fun readUnexpiredSession(): SavedSession? = storage {
        read()?.takeIf { Instant.parse(it.auth.session.refreshExpiresAt).isAfter(clock.instant()) }
    }

    internal fun write(saved: SavedSession): Unit = storage {
        secrets.write(Json.encodeToString(saved), SecretAccount.harpAccountSession())
    }

    /**
     * Maps errors like storage does. The finally block sends SignedOut even when the delete fails.
     */
    private fun clear() {
        try {
            secrets.delete(SecretAccount.harpAccountSession())
        } catch (error: IOException) {
            throw HarpAccountException.Storage(error)
        } catch (error: GeneralSecurityException) {
            throw HarpAccountException.Storage(error)
        } catch (error: SerializationException) {
            throw HarpAccountException.Storage()
        } catch (error: DateTimeParseException) {
            throw HarpAccountException.Storage()
        } finally {
            send(HarpAccountMachine.Event.SignedOut)
        }
    }

    /**
     * Invalid and Ignore transitions throw IllegalStateException, so callers must only send events
     * the current state accepts.
     */
    internal fun send(event: HarpAccountMachine.Event) {
        when (val transition = HarpAccountMachine.transition(state.value, event)) {
            is Transition.Move -> mutableState.value = transition.state
            is Transition.Invalid -> error(transition.reason)
            Transition.Ignore -> error("Unexpected ignored Harp account event")
        }
    }

    /**
     * Switches to the io dispatcher first, then waits for the mutex.
     */
    private suspend fun <T> locked(block: suspend () -> T): T = withContext(io) {
        lock.withLock { block() }
    }

    /**
     * Serialization and date-parse failures are rethrown without their cause.
     */
    private fun <T> storage(block: () -> T): T = try {
        block()
    } catch (error: IOException) {
        throw HarpAccountException.Storage(error)
    } catch (error: GeneralSecurityException) {
        throw HarpAccountException.Storage(error)
    } catch (error: SerializationException) {
        throw HarpAccountException.Storage()
    } catch (error: DateTimeParseException) {
        throw HarpAccountException.Storage()
    }

    private val HarpAccountException.Http.accessExpired: Boolean
        get() = status == 401 && error.code == "ACCESS_EXPIRED"

    internal val HarpAccountException.Http.unknownAccessToken: Boolean
        get() = status == 401 && error.code == "UNAUTHORIZED"

    /**
     * Refers to 401 replies whose code marks the session as ended for good.
     */
    private val HarpAccountException.Http.revoked: Boolean
        get() = status == 401 && error.code in HarpAccountException.TERMINAL_SESSION_CODES

    /**
     * The persisted JSON form; pendingRefresh defaults to null, so a session saved without it
     * still decodes.
     */
    @Serializable
    internal data class SavedSession(
        val auth: HarpAuth,
        val pendingRefresh: PendingRefresh? = null,
    )

    @Serializable
    internal data class PendingRefresh(val requestId: String, val startedAt: Long)

    private companion object {
        /**
         * How long one refresh request id may be replayed, measured from the pending entry's
         * startedAt.
         */
        const val REFRESH_REPLAY_WINDOW_MS = 30_000L
    }
}

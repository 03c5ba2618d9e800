/*
 * Runs ChatEngine end to end. Each engine is built through AppEnvironment.live over its own SQLite
 * file and attachments folder in a TemporaryFolder, with a KeystoreSecretStore and Preferences
 * backed by SharedPreferences. Engines talk to a StandInServer whose URL reaches the DeepSeek
 * provider and the account service through system properties. Tests cover streaming and restoring
 * chats, edits and regeneration, stopping mid-stream, the key vault, email sign-in, token refresh
 * and revocation, sync between two engines, archive export and import, and custom providers.
 * Bodies run on one main thread through onMain, and until polls every 10 ms, bounded by onMain's
 * 30-second timeout.
 */
package app.harp.engine

import android.content.Context
import app.harp.deepseek.DeepSeekProvider
import app.harp.domain.MessageStatus
import app.harp.domain.Role
import app.harp.domain.originalReplyRevisionID
import app.harp.enginecore.AppLaunchMachine
import app.harp.enginecore.SessionPhaseMachine
import app.harp.enginecore.account.HarpAccountMachine
import app.harp.engine.account.HarpManagedModels
import app.harp.platform.SharedPreferencesKeyValueStore
import app.harp.providerkit.CustomProviderDraft
import app.harp.providerkit.ProviderError
import app.harp.providerkit.ProviderErrorKind
import app.harp.secrets.KeystoreSecretStore
import app.harp.stubs.AccountService
import app.harp.stubs.AndroidKeyStoreStandIn
import app.harp.stubs.StandInServer
import java.io.File
import java.io.IOException
import java.time.Duration
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The engine as the app builds it (AppEnvironment.live, KeystoreSecretStore, preferences in
 * SharedPreferences, a database in a temp folder), talking to the stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
class ChatEngineTest {
    /**
     * Deleted after each test, so each engine's database and attachments start empty.
     */
    @get:Rule val folder = TemporaryFolder()

    private lateinit var server: StandInServer
    /**
     * One thread used as the main thread: onMain runs test bodies on it, and every engine gets it
     * as its main dispatcher.
     */
    private val main = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    // One I/O thread keeps the order of the account's stored-session work fixed.
    private val io = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    /**
     * A getter, so the application is read again at each use instead of being kept in a field.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        // Installed before any engine exists, since every engine here builds a
        // KeystoreSecretStore.
        AndroidKeyStoreStandIn.install()
        server = StandInServer.start()
        // Points the DeepSeek provider and the account service at this test's server; tearDown
        // clears both properties so they do not carry into other tests.
        System.setProperty(DeepSeekProvider.BASE_URL_PROPERTY, server.url())
        System.setProperty(AppEnvironment.ACCOUNT_BASE_URL_PROPERTY, server.url(AccountService.PREFIX))
    }

    @After fun tearDown() {
        System.clearProperty(DeepSeekProvider.BASE_URL_PROPERTY)
        System.clearProperty(AppEnvironment.ACCOUNT_BASE_URL_PROPERTY)
        server.close()
        // Closing the executors ends their threads; each test instance creates its own pair.
        main.close()
        io.close()
    }

    /** An engine over its own database folder; secrets are the app's, shared by every engine here. */
    private fun engine(name: String = "a"): ChatEngine {
        // newFolder throws if the folder already exists, so tests that need two engines pass two
        // different names.
        val dir = folder.newFolder(name)
        // The preferences file is named after the engine, so engines keep separate settings while
        // sharing the app's secret store.
        val preferences = Preferences(
            SharedPreferencesKeyValueStore(context.getSharedPreferences("prefs.$name", Context.MODE_PRIVATE)),
        )
        val env = AppEnvironment.live(
            File(dir, "harp.sqlite").toPath(), File(dir, "attachments").toPath(),
            KeystoreSecretStore(context), preferences, main = main, io = io,
        )
        return ChatEngine(env)
    }

    /** Runs [block] on the engine's main dispatcher, as the app's screens do. */
    private fun <T> onMain(block: suspend CoroutineScope.() -> T): T =
        runBlocking(main) { withTimeout(30_000) { block() } }

    /**
     * Has no limit of its own; the withTimeout in onMain ends a wait whose condition never becomes
     * true.
     */
    private suspend fun until(condition: () -> Boolean) {
        while (!condition()) delay(10)
    }

    private suspend fun ChatSession.sendAndWait(text: String) {
        send(text, emptyList())
        // Waiting for Idle means the assertions see a finished reply rather than one still
        // streaming.
        until { phase == SessionPhaseMachine.State.Idle }
    }

    /**
     * Throws NoSuchElementException if the visible path has no assistant node.
     */
    private val ChatSession.lastReply get() = visiblePath.last { it.role == Role.ASSISTANT }

    private suspend fun signIn(engine: ChatEngine, email: String = "ada@example.com") {
        val challenge = engine.accountService.startEmail(email, null, "en")
        // Reads the code the server recorded for this email, so verification succeeds and the
        // account ends up signed in.
        val code = AccountService.of(server).lastCode(email)!!
        engine.accountService.verifyEmail(challenge.challengeId, email, code, "Test device", "1.0.19")
    }

    @Test fun newChatStreamsAndStoresReplyAndListsIt() {
        val engine = engine()
        val id = onMain {
            engine.addKey(StandInServer.KEY)
            val session = engine.newSession()
            session.sendAndWait("hello from the test")
            val reply = session.lastReply
            assertEquals(MessageStatus.FINISHED, reply.status)
            // The expected ending names the default model and repeats the prompt.
            assertTrue(reply.text, reply.text.endsWith("deepseek-flash heard: hello from the test"))
            // The title arrives separately from the reply, so the test waits for a non-empty title
            // before leaving onMain.
            until { engine.conversations.any { it.id == session.conversation.id && it.title.isNotEmpty() } }
            session.conversation.id
        }
        // A second engine over the same database finds the chat and its reply.
        val again = ChatEngine(engine.env)
        onMain {
            val restored = again.session(id)!!
            assertEquals("hello from the test", restored.visiblePath.first().text)
            assertTrue(restored.lastReply.text.endsWith("deepseek-flash heard: hello from the test"))
        }
    }

    @Test fun editRegenerateAndReplyVersions() = onMain {
        val engine = engine()
        engine.addKey(StandInServer.KEY)
        val session = engine.newSession()
        session.sendAndWait("first question")
        val firstUser = session.visiblePath.first()

        // Editing the first user message puts the new text on the path and streams a new reply.
        session.edit(firstUser.id, "second question")
        until { session.phase == SessionPhaseMachine.State.Idle }
        assertEquals("second question", session.visiblePath.first().text)
        assertTrue(session.lastReply.text.endsWith("heard: second question"))
        // An offset of -1 moves to the previous sibling, which is the original question.
        session.switchBranch(session.visiblePath.first().id, -1)
        assertEquals(firstUser.id, session.visiblePath.first().id)

        val reply = session.lastReply
        session.regenerate(reply.id)
        until { session.phase == SessionPhaseMachine.State.Idle }
        assertNotEquals(reply.id, session.lastReply.id)
        // Regenerating adds a sibling reply, so the first user node now has two children.
        assertEquals(2, session.tree.children(firstUser.id).size)

        val current = session.lastReply
        // editReply changes the shown text, and selecting the original revision id brings back the
        // streamed text.
        session.editReply(current.id, "an edited answer")
        assertEquals("an edited answer", session.tree[current.id]!!.text)
        session.selectReplyVersion(current.id, current.originalReplyRevisionID)
        assertEquals(current.text, session.tree[current.id]!!.text)
    }

    @Test fun stopMidStreamKeepsThePartialReply() = onMain {
        val engine = engine()
        engine.addKey(StandInServer.KEY)
        val session = engine.newSession()
        // 400 words make a reply long enough to be stopped while it is still streaming.
        val words = (1..400).joinToString(" ") { "word$it" }
        var stopped = false
        session.observe { change ->
            val generating = (session.phase as? SessionPhaseMachine.State.Generating)?.nodeID
            // Fires once, on the first content change after the generating node has some text.
            if (!stopped && change is ChatSession.Change.Content && session.tree[generating ?: ""]?.text?.isNotEmpty() == true) {
                stopped = true
                // UNDISPATCHED starts stop right away inside the observer instead of queuing it
                // behind the stream's work on the main thread.
                launch(start = CoroutineStart.UNDISPATCHED) { session.stop() }
            }
        }
        session.sendAndWait(words)
        val reply = session.lastReply
        assertTrue(stopped)
        assertEquals(MessageStatus.STOPPED, reply.status)
        // A partial reply: some text, but not the last word.
        assertTrue(reply.text.isNotEmpty() && !reply.text.endsWith("word400"))
        assertTrue(session.canContinue(reply.id))
    }

    @Test fun keyVaultAddsActivatesDeletesAndRefusesKeys() = onMain {
        // Registers a second account on the server so that addKey accepts that key.
        server.accounts["second-key"] = StandInServer.Account()
        val engine = engine()
        val first = engine.addKey(StandInServer.KEY)
        // The surrounding spaces are trimmed, as the saved list shows, and the newest key becomes
        // the active one.
        val second = engine.addKey(" second-key ")
        assertEquals(listOf(StandInServer.KEY, "second-key"), engine.savedKeys.map { it.key })
        assertEquals(second.id, engine.activeKeyID)

        engine.activateKey(first.id)
        assertEquals(StandInServer.KEY, engine.env.apiKey)
        // first is active now, so deleting it leaves both keys; deleting the inactive second does
        // remove it.
        engine.deleteSavedKey(first.id)
        assertEquals(2, engine.savedKeys.size)
        engine.deleteSavedKey(second.id)
        assertEquals(listOf(first.id), engine.savedKeys.map { it.id })

        try {
            // A key the server refuses raises ProviderError UNAUTHORIZED and is not saved.
            engine.addKey("not-a-key")
            fail("a refused key is not saved")
        } catch (e: ProviderError) {
            assertEquals(ProviderErrorKind.UNAUTHORIZED, e.kind)
        }
        assertEquals(listOf(first.id), engine.savedKeys.map { it.id })
        // The key is stored encrypted and reads back through a fresh store.
        assertEquals(StandInServer.KEY, KeystoreSecretStore(context).read(engine.env.apiKeyAccount))
        val raw = context.getSharedPreferences(KeystoreSecretStore.PREFERENCES_NAME, Context.MODE_PRIVATE).getString(engine.env.apiKeyAccount, null)!!
        assertFalse(raw.contains(StandInServer.KEY))
    }

    @Test fun emailSignInWithTheMailedCodeReachesReadyAndLoadsManagedModels() {
        val engine = engine()
        engine.startAccount()
        onMain {
            // With no stored session, startAccount leaves launch at SignInRequired.
            assertEquals(AppLaunchMachine.State.SignInRequired, engine.launch.state)
            val email = "grace@example.com"
            val challenge = engine.accountService.startEmail(email, null, "en")
            val code = AccountService.of(server).lastCode(email)!!
            // A wrong six-digit code made from the right one: add 1 modulo one million and pad to
            // six digits, so 999999 becomes 000000.
            val wrong = ((code.toInt() + 1) % 1_000_000).toString().padStart(6, '0')
            try {
                engine.accountService.verifyEmail(challenge.challengeId, email, wrong, "Test device", "1.0.19")
                fail("a wrong code signs nobody in")
            } catch (e: IOException) {
                assertTrue(e.message, e.message!!.contains("INVALID_OTP"))
            }
            // A failed verification leaves the account signed out.
            assertEquals(HarpAccountMachine.State.SignedOut, engine.accountService.state.value)

            engine.accountService.verifyEmail(challenge.challengeId, email, code, "Test device", "1.0.19")
            // Launch reaching Ready and the managed models appearing are awaited separately, each
            // with its own condition.
            until { engine.launch.state == AppLaunchMachine.State.Ready }
            until { engine.env.registry.availableModels().any { it.providerId == HarpManagedModels.id } }
            assertEquals(email, engine.accountService.profile().email)

            // A managed model answers through the account's session, once the account has credit.
            AccountService.of(server).balanceMicro[email] = 1_000_000
            // The managed provider and its first model are set before the session is created, so
            // the session uses them.
            engine.env.preferences.activeProvider = HarpManagedModels.id
            engine.env.preferences.model = AccountService.MODELS.first()
            val session = engine.newSession()
            session.sendAndWait("managed hello")
            assertTrue(session.lastReply.text.endsWith("harp-chat heard: managed hello"))

            engine.accountService.signOut()
            // Signing out returns launch to SignInRequired and takes the managed models out of the
            // registry.
            until { engine.launch.state == AppLaunchMachine.State.SignInRequired }
            assertTrue(engine.env.registry.availableModels().none { it.providerId == HarpManagedModels.id })
        }
    }

    @Test fun expiredAccessIsRefreshedAndARevokedDeviceEndsTheSession() = onMain {
        val engine = engine()
        val accounts = engine.accountService
        // A zero lifetime makes the access token issued at sign-in already expired; the 15 minutes
        // set next apply to the refreshed token.
        AccountService.of(server).accessLifetime = Duration.ZERO
        signIn(engine)
        AccountService.of(server).accessLifetime = Duration.ofMinutes(15)
        // The expired token is answered ACCESS_EXPIRED; the session is refreshed and the call retried.
        assertEquals("ada@example.com", accounts.profile().email)
        val device = accounts.devices().devices.single { it.current }
        // Revoking the current device ends this session: the next call fails with SESSION_REVOKED,
        // and the account ends up signed out with no stored session.
        accounts.revoke(device.id)
        try {
            accounts.devices()
            fail("a revoked session is refused")
        } catch (e: IOException) {
            assertTrue(e.message, e.message!!.contains("SESSION_REVOKED"))
        }
        assertEquals(HarpAccountMachine.State.SignedOut, accounts.state.value)
        assertFalse(accounts.hasStoredSession())
    }

    @Test fun syncPushesAChatAndPullsItIntoASecondStore() {
        val first = engine("first")
        val id = onMain {
            first.addKey(StandInServer.KEY)
            // restore runs before sign-in, in the same order the second engine uses below.
            first.accountService.restore()
            signIn(first)
            val session = first.newSession()
            session.sendAndWait("synced question")
            first.syncAccount()
            session.conversation.id
        }
        val second = engine("second")
        onMain {
            // The second engine never signs in; restore finds the session stored by the first
            // engine, because the secret store is shared while its database is its own.
            second.accountService.restore()
            second.syncAccount()
            until { second.conversations.any { it.id == id } }
            val session = second.session(id)!!
            // Two nodes: the question and its reply.
            assertEquals(2, session.visiblePath.size)
            assertTrue(session.lastReply.text.endsWith("heard: synced question"))
        }
    }

    @Test fun archiveExportThenImport() {
        val source = engine("source")
        val file = onMain {
            source.addKey(StandInServer.KEY)
            source.newSession().sendAndWait("archived question")
            (source.exportArchive() as EngineResult.Success).value
        }
        val target = engine("target")
        onMain {
            val progress = mutableListOf<Double>()
            // The callback collects progress fractions, and Success(1) counts one imported
            // conversation.
            val imported = target.importArchive(file) { progress += it }
            assertEquals(EngineResult.Success(1), imported)
            until { target.conversations.size == 1 }
            val session = target.session(target.conversations.single().id)!!
            assertEquals("archived question", session.visiblePath.first().text)
            // Progress may still arrive after the import returns, so the test waits for the final
            // 1.0.
            until { progress.lastOrNull() == 1.0 }
        }
    }

    @Test fun customProviderModelsFetchedAndReplyStreamed() = onMain {
        val engine = engine()
        val providers = engine.env.providers
        // The wrong key is refused as Invalid before anything is stored.
        val refused = providers.validateCustomDraft(CustomProviderDraft(server.url("/compat/v1"), "wrong-key"))
        assertTrue(refused is CustomDraftValidation.Invalid)

        val valid = providers.validateCustomDraft(CustomProviderDraft(server.url("/compat/v1"), StandInServer.KEY))
        val setup = (valid as CustomDraftValidation.Valid).setup
        // The model list comes from the server's /compat/v1 endpoint.
        assertEquals(listOf("stand-in-chat", "stand-in-reasoner"), setup.profile.models.map { it.model })
        providers.storeCustom(setup)
        // Storing a custom provider does not set the engine's own API key, which stays null
        // because no key was added.
        assertNull(engine.env.apiKey)

        val session = engine.newSession()
        // A new session takes the stored custom provider as its default.
        assertEquals(setup.profile.providerID, session.conversation.defaults.providerId)
        session.sendAndWait("custom hello")
        assertEquals(MessageStatus.FINISHED, session.lastReply.status)
        assertTrue(session.lastReply.text.endsWith("stand-in-chat heard: custom hello"))
    }
}

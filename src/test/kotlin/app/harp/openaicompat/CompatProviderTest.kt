/*
 * CompatChatProvider and CompatClient are run against a StandInServer that is started per test
 * instance and closed after each test. Helpers build a connection to the server's compat prefix in
 * a chosen protocol, a provider profile that serves the single reasoning model, and a one-turn
 * chat request. failure runs a suspend block and returns the ProviderError it must throw. The
 * tests stream in every ProviderProtocol entry, map server refusals to error kinds, and check
 * model discovery, key verification, reachability, auth-header fallback and per-model
 * availability.
 */
package app.harp.openaicompat

import app.harp.domain.ThinkingEffort
import app.harp.providerkit.AuthHeaderType
import app.harp.providerkit.ChatRequest
import app.harp.providerkit.ContextTurn
import app.harp.providerkit.CustomModelConfig
import app.harp.providerkit.CustomProviderProfile
import app.harp.providerkit.ModelAvailability
import app.harp.providerkit.ModelDiscoveryError
import app.harp.providerkit.ModelDiscoveryResult
import app.harp.providerkit.ModelProbeResult
import app.harp.providerkit.ProviderConnection
import app.harp.providerkit.ProviderError
import app.harp.providerkit.ProviderErrorKind
import app.harp.providerkit.ProviderProtocol
import app.harp.providerkit.ReachabilityResult
import app.harp.providerkit.StopReason
import app.harp.providerkit.StreamEvent
import app.harp.stubs.ModelServices
import app.harp.stubs.StandInServer
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

/** Custom OpenAI-compatible providers against the stand-in server, in each protocol. */
class CompatProviderTest {
    /**
     * A new server for each test instance, so the accounts and the unavailable flag set in one
     * test never reach another.
     */
    private val server = StandInServer.start()
    private val key = StandInServer.KEY
    private val client = CompatClient()
    /**
     * The id "r" is the model id that request() asks for, and supportsReasoning lets the stream
     * carry thinking deltas.
     */
    private val model = CustomModelConfig(id = "r", displayName = "Reasoner", model = "stand-in-reasoner", supportsReasoning = true)

    @After fun stop() = server.close()

    /**
     * Defaults to OPENAI_CHAT, the protocol most of the checks use.
     */
    private fun connection(protocol: ProviderProtocol = ProviderProtocol.OPENAI_CHAT) =
        ProviderConnection(server.url(ModelServices.COMPAT_PREFIX), protocol)

    private fun provider(protocol: ProviderProtocol) =
        CompatChatProvider(CustomProviderProfile(id = "p", name = "P", connection = connection(protocol), models = listOf(model), createdAt = 0, updatedAt = 0))

    private fun request(text: String, maxOutputTokens: Int? = null) =
        ChatRequest("r", listOf(ContextTurn.User(text)), ThinkingEffort.HIGH, webSearch = false, requestTitle = false, maxOutputTokens = maxOutputTokens)

    /**
     * fail is declared as returning Unit, so the extra throw makes that branch Nothing and the try
     * expression a ProviderError. An AssertionError is not caught by the ProviderError handler and
     * still fails the test.
     */
    private fun failure(block: suspend () -> Unit): ProviderError = try {
        runBlocking { block() }
        fail("expected a ProviderError"); throw AssertionError()
    } catch (e: ProviderError) {
        e
    }

    @Test fun `each protocol streams the reply, its reasoning and the stop`() = runBlocking {
        // protocol.name is the assertion message, so a failure names the protocol that broke.
        for (protocol in ProviderProtocol.entries) {
            val events = provider(protocol).stream(request("hello there"), key).toList()
            assertEquals(protocol.name, "stand-in-reasoner heard: hello there", events.filterIsInstance<StreamEvent.TextDelta>().joinToString("") { it.text })
            // The server's reasoning counts the words of the prompt: "hello there" gives 2.
            assertEquals(protocol.name, "The message has 2 words.", events.filterIsInstance<StreamEvent.ThinkingDelta>().joinToString("") { it.text })
            // Compares the last Stopped event, not merely the last event of the stream.
            assertEquals(protocol.name, StreamEvent.Stopped(StopReason.END_TURN), events.last { it is StreamEvent.Stopped })
            // A reply cut at the output cap stops for that reason.
            val capped = provider(protocol).stream(request("one two three four five", maxOutputTokens = 3), key).toList()
            assertEquals(protocol.name, StreamEvent.Stopped(StopReason.MAX_TOKENS), capped.last { it is StreamEvent.Stopped })
        }
    }

    @Test fun `stream failures map to error kinds`() {
        val chat = provider(ProviderProtocol.OPENAI_CHAT)
        // Keys are looked up in server.accounts: "wrong" has no account and maps to UNAUTHORIZED.
        assertEquals(ProviderErrorKind.UNAUTHORIZED, failure { chat.stream(request("hi"), "wrong").toList() }.kind)
        // A zero balance and a zero requests-per-minute limit each make the very first request
        // fail, giving INSUFFICIENT_BALANCE and RATE_LIMITED.
        server.accounts["empty"] = StandInServer.Account(balance = 0)
        assertEquals(ProviderErrorKind.INSUFFICIENT_BALANCE, failure { chat.stream(request("hi"), "empty").toList() }.kind)
        server.accounts["busy"] = StandInServer.Account(requestsPerMinute = 0)
        assertEquals(ProviderErrorKind.RATE_LIMITED, failure { chat.stream(request("hi"), "busy").toList() }.kind)
        // An unavailable server has no dedicated kind; it surfaces as HTTP with the server's
        // message text.
        server.unavailable = true
        val down = failure { chat.stream(request("hi"), key).toList() }
        // Pairing the kind with the message checks both in one assertion.
        assertEquals(ProviderErrorKind.HTTP to "service unavailable", down.kind to down.message)
    }

    @Test fun `model discovery, key check and auth fallback`() = runBlocking {
        assertEquals(ModelDiscoveryResult.Success(ModelServices.COMPAT_MODELS), client.discoverModels(connection(), key))
        assertEquals(ModelDiscoveryError.AUTH_FAILED, (client.discoverModels(connection(), "wrong") as ModelDiscoveryResult.Failure).code)
        // verify returns normally for a good key and throws a ProviderError for a bad one.
        provider(ProviderProtocol.ANTHROPIC_MESSAGES).verify(key)
        assertEquals(ProviderErrorKind.UNAUTHORIZED, failure { provider(ProviderProtocol.OPENAI_CHAT).verify("wrong") }.kind)
        // A good key reaches the server with status 200 and no further detail.
        assertEquals(ReachabilityResult.Reachable(200, null), client.testReachability(connection(), key))
        // A rejected key comes back as Unreachable with the HTTP status, here 401.
        assertEquals(401, (client.testReachability(connection(), "wrong") as ReachabilityResult.Unreachable).statusCode)
        // A key with a letter no request header can carry fails instead of throwing.
        assertEquals(ModelDiscoveryError.REQUEST_FAILED, (client.discoverModels(connection(), "stand-in-ké") as ModelDiscoveryResult.Failure).code)
        // A header the server refuses fails discovery; the probe falls back to one it takes.
        val apiKeyHeader = connection().copy(authHeader = AuthHeaderType.API_KEY)
        assertEquals(ModelDiscoveryError.AUTH_FAILED, (client.discoverModels(apiKeyHeader, key) as ModelDiscoveryResult.Failure).code)
        // The probe pairs the successful discovery with the header that obtained it, BEARER,
        // rather than the API_KEY header it was given.
        assertEquals(ModelProbeResult(ModelDiscoveryResult.Success(ModelServices.COMPAT_MODELS), AuthHeaderType.BEARER), client.probeModels(apiKeyHeader, key))
    }

    @Test fun `availability probe verifies a served model in each protocol and fails an unknown one`() = runBlocking {
        for (protocol in ProviderProtocol.entries) {
            // Availability sends a real request for the configured model in each protocol.
            assertTrue(protocol.name, client.testAvailability(connection(protocol), key, model) is ModelAvailability.Verified)
        }
        val missing = client.testAvailability(connection(), key, model.copy(model = "nope"))
        // An unknown model yields Failed with the HTTP status and the server's text.
        assertEquals(ModelAvailability.Failed("HTTP 404: model not found: nope"), missing)
        // The header-unsafe key shows up as "NETWORK" here, where discovery reports REQUEST_FAILED
        // for the same key.
        assertEquals(ModelAvailability.Failed("NETWORK"), client.testAvailability(connection(), "stand-in-ké", model))
    }
}

package app.harp.deepseek

import app.harp.providerkit.ChatRequest
import app.harp.providerkit.ContextTurn
import app.harp.providerkit.ProviderError
import app.harp.providerkit.ProviderErrorKind
import app.harp.providerkit.ProviderFileRef
import app.harp.providerkit.StopReason
import app.harp.providerkit.StreamEvent
import app.harp.providerkit.TTSVoice
import app.harp.stubs.ModelServices
import app.harp.stubs.StandInServer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

/** The built-in provider and its web tools against the stand-in server. */
class DeepSeekProviderTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own server and accounts.
     */
    private val server = StandInServer.start()
    private val key = StandInServer.KEY
    private val provider = DeepSeekProvider(baseURL = server.url())
    private val tools = DeepSeekTools(baseURL = server.url())

    @After fun stop() = server.close()

    /**
     * Because requestTitle is set, the stream carries a Title event, which the first test looks
     * for.
     */
    private fun request(text: String, files: List<ProviderFileRef> = emptyList()) =
        ChatRequest("deepseek-flash", listOf(ContextTurn.User(text, files)), thinking = true, webSearch = false, requestTitle = true)

    /**
     * If the block finishes, fail throws an AssertionError, which the catch lets through. The
     * throw after it only gives the try branch the type Nothing.
     */
    private fun failure(block: suspend () -> Unit): ProviderError = try {
        runBlocking { block() }
        fail("expected a ProviderError"); throw AssertionError()
    } catch (e: ProviderError) {
        e
    }

    @Test fun `streamed reply carries text without protocol tags, thinking, title and a clean stop`() = runBlocking {
        val events = provider.stream(request("Tell me about harps"), key).toList()
        assertEquals(StreamEvent.Started("msg_1", "deepseek-flash"), events.first())
        // The reply text is the model id followed by the echoed message, with no protocol tags
        // left in it.
        assertEquals("deepseek-flash heard: Tell me about harps", events.filterIsInstance<StreamEvent.TextDelta>().joinToString("") { it.text })
        // The thinking text counts the words of the message, four here.
        assertEquals("The message has 4 words.", events.filterIsInstance<StreamEvent.ThinkingDelta>().joinToString("") { it.text })
        assertTrue(StreamEvent.Title("Tell me about harps") in events)
        assertEquals(StreamEvent.Stopped(StopReason.END_TURN), events.last { it is StreamEvent.Stopped })
        // The stream carries exactly one Artifacts event, and it holds one thinking block.
        val artifacts = DeepSeekArtifacts.decode(events.filterIsInstance<StreamEvent.Artifacts>().single().bytes)!!
        assertEquals(1, artifacts.thinkingBlocks.size)
        // An edited reply keeps its replay blocks but carries the new text.
        val edited = DeepSeekArtifacts.decode(provider.artifacts(artifacts.encoded(), "edited")!!)!!
        assertTrue(edited.replayBlocks.last().toString().contains("edited"))
    }

    @Test fun `key check accepts the key and refuses another`() = runBlocking {
        provider.verify(key)
        val refused = failure { provider.verify("wrong") }
        assertEquals(ProviderErrorKind.UNAUTHORIZED, refused.kind)
        // The server's own message is kept on the error.
        assertEquals("invalid api key", refused.message)
    }

    @Test fun `server refusals map to error kinds on the stream and on plain calls`() {
        server.accounts["empty"] = StandInServer.Account(balance = 0)
        // A zero balance is refused when the stream is collected.
        assertEquals(ProviderErrorKind.INSUFFICIENT_BALANCE, failure { provider.stream(request("hi"), "empty").toList() }.kind)
        server.accounts["busy"] = StandInServer.Account(requestsPerMinute = 1)
        // The first call uses the only request allowed that minute, so the second is rate limited.
        runBlocking { provider.verify("busy") }
        assertEquals(ProviderErrorKind.RATE_LIMITED, failure { provider.verify("busy") }.kind)
        server.unavailable = true
        val down = failure { provider.stream(request("hi"), key).toList() }
        // An unavailable server gives the HTTP kind with status 503.
        assertEquals(ProviderErrorKind.HTTP to 503, down.kind to down.status)
    }

    @Test fun `uploaded file is referenced by a later message`() = runBlocking {
        // The data is 1234 bytes, so the reported size can be checked.
        val data = ByteArray(1234) { it.toByte() }
        val file = provider.upload(data, "notes.pdf", "application/pdf", key)
        assertEquals("notes.pdf" to 1234, file.name to file.size)
        val events = provider.stream(request("Summarize", listOf(ProviderFileRef(file.id, isImage = false))), key).toList()
        // The reply names the referenced file after the echoed text.
        assertEquals("deepseek-flash heard: Summarize [notes.pdf]", events.filterIsInstance<StreamEvent.TextDelta>().joinToString("") { it.text })
    }

    @Test fun `synthesis streams whole PCM packets whose length follows the text`() = runBlocking {
        val text = "Hello harp"
        val packets = provider.synthesize(text, TTSVoice.STELLA, key).toList()
        // The byte count equals characters times samples per character times two, the size of a
        // 16-bit sample; "Hello harp" has 10 characters.
        assertEquals(text.length * ModelServices.TTS_SAMPLES_PER_CHAR * 2, packets.sumOf { it.size })
        // Every packet except the last has the same full size.
        assertTrue(packets.dropLast(1).all { it.size == 9600 })
        assertEquals(ProviderErrorKind.UNAUTHORIZED, failure { provider.synthesize(text, TTSVoice.TIDE, "wrong").toList() }.kind)
    }

    @Test fun `transcription reads the recording, and oversized audio fails before sending`() = runBlocking {
        // 8000 samples at 16 kHz last 0.50 s, and an amplitude of 16384 is half of full scale,
        // which gives the 50% level.
        assertEquals("(speech, 0.50 s, level 50%)", provider.transcribe(wav(8_000, 16_384), key))
        // An upload one byte over the limit fails with that message.
        val tooLarge = failure { provider.transcribe(ByteArray(DeepSeekProvider.ASR_MAX_UPLOAD_BYTES + 1), key) }
        assertEquals(DeepSeekProvider.ASR_AUDIO_TOO_LARGE, tooLarge.message)
    }

    @Test fun `web search and fetch return what the service built from the query and address`() = runBlocking {
        val results = tools.search("harp tuning", key)
        // The three result addresses are built from the query.
        assertEquals(listOf("https://example.com/harp-tuning/1", "https://example.com/harp-tuning/2", "https://example.com/harp-tuning/3"), results.map { it.url })
        assertEquals("harp tuning (1)" to "example.com", results[0].title to results[0].siteName)
        val page = tools.fetch("https://example.com/strings", key)
        assertEquals("example.com/strings", page.title)
        assertTrue(page.content.contains("path /strings"))
        // A 2xx answer that carries an error is a failure.
        assertEquals(ProviderErrorKind.PROTOCOL, failure { tools.fetch("ftp://example.com", key) }.kind)
        // A wrong key is refused by the tools as well.
        assertEquals(ProviderErrorKind.UNAUTHORIZED, failure { tools.search("harp", "wrong") }.kind)
    }

    /** 16 kHz mono WAV of [samples] samples alternating ±[amplitude]. */
    private fun wav(samples: Int, amplitude: Int): ByteArray {
        // A 44-byte header followed by two bytes per sample.
        val b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        // The RIFF size counts the 36 header bytes after it plus the data; the fmt chunk is 16
        // bytes long.
        b.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray()).putInt(16)
        // PCM format, one channel, 16000 Hz, 32000 bytes per second (16000 × 2), 2-byte frames and
        // 16 bits per sample.
        b.putShort(1).putShort(1).putInt(16_000).putInt(32_000).putShort(2).putShort(16)
        b.put("data".toByteArray()).putInt(samples * 2)
        // Successive samples alternate in sign.
        repeat(samples) { b.putShort((if (it % 2 == 0) amplitude else -amplitude).toShort()) }
        return b.array()
    }
}

/*
 * Drives ReplyStreamMachine through the life of a reply: optional attachment uploads, opening the
 * stream, text deltas and a stop, plus retries, folding of imported history, a user stop and
 * failure endings. Each test reads the final Finished ending and the ordered effects from drive.
 * OpenStream effects carry an attempt number and a fold flag. The last test checks the displayCode
 * mapping of Ending.Failed directly, along with the continuable ending produced when the stream
 * closes mid-reply.
 */
package app.harp.enginecore

import app.harp.enginecore.ReplyStreamMachine.Effect
import app.harp.enginecore.ReplyStreamMachine.Ending
import app.harp.enginecore.ReplyStreamMachine.Event
import app.harp.enginecore.ReplyStreamMachine.State
import app.harp.providerkit.ProviderError
import app.harp.providerkit.ProviderErrorKind
import app.harp.providerkit.StopReason
import app.harp.providerkit.StreamEvent
import org.junit.Assert.assertEquals
import org.junit.Test

class ReplyStreamMachineTest {

    /**
     * A start with nothing to upload and no imported history, so the first effect is OpenStream.
     */
    private val start = Event.Start(pendingUploads = 0, hasImportedHistory = false)
    /**
     * Builds a StreamFailed carrying an HTTP ProviderError with the given status and an optional
     * message.
     */
    private fun http(status: Int, message: String = "") = Event.StreamFailed(ProviderError(ProviderErrorKind.HTTP, message, status))

    @Test
    fun uploadsThenStreamsToCompletion() {
        // Two pending uploads need two UploadSucceeded events before the stream opens. A stop
        // after text has arrived ends as Completed.
        val (state, effects) = drive(
            ReplyStreamMachine, State.Idle,
            Event.Start(pendingUploads = 2, hasImportedHistory = false),
            Event.UploadSucceeded, Event.UploadSucceeded,
            Event.Received(StreamEvent.Started("m1", "model")),
            Event.Received(StreamEvent.TextDelta("Hello")),
            Event.Received(StreamEvent.Stopped(StopReason.END_TURN)),
        )
        assertEquals(State.Finished(Ending.Completed(StopReason.END_TURN)), state)
        // Uploads come first, and OpenStream follows only after both succeed, numbered as attempt
        // 1.
        assertEquals(Effect.UploadAttachments, effects.first())
        assertEquals(Effect.OpenStream(1, foldImported = false), effects[1])
        assertEquals(Effect.Finalize(Ending.Completed(StopReason.END_TURN)), effects.last())
    }

    @Test
    fun retriesOnceThenFails() {
        // With two 503 failures, the first opens attempt 2 and the second exhausts the retry and
        // finalizes.
        val (state, effects) = drive(ReplyStreamMachine, State.Idle, start, http(503), http(503))
        // The Failed ending carries "http" as its message, not the empty provider message,
        // together with the status.
        assertEquals(listOf(Effect.OpenStream(1, false), Effect.OpenStream(2, false), Effect.Finalize(Ending.Failed(ProviderErrorKind.HTTP, "http", 503))), effects)
        assertEquals(State.Finished(Ending.Failed(ProviderErrorKind.HTTP, "http", 503)), state)
        // A client error is not retried; a rejected history on imported turns folds once and starts over.
        assertEquals(2, drive(ReplyStreamMachine, State.Idle, start, http(401)).second.size)
        // With imported history, a 400 whose message mentions an invalid thinking signature
        // reopens attempt 1 with foldImported set, rather than counting as a retry.
        val folded = drive(
            ReplyStreamMachine, State.Idle,
            Event.Start(pendingUploads = 0, hasImportedHistory = true),
            http(400, "thinking block signature invalid"),
        ).second
        assertEquals(Effect.OpenStream(1, foldImported = true), folded.last())
    }

    @Test
    fun stopEndsTheTurnAndLateEventsAreDropped() {
        val (state, effects) = drive(
            ReplyStreamMachine, State.Idle, start,
            Event.Received(StreamEvent.TextDelta("partial")),
            Event.UserStop,
            Event.Received(StreamEvent.TextDelta("late")),
        )
        // After UserStop the late delta is dropped and the state stays Finished(Stopped); the
        // stream is cancelled before the turn is finalized.
        assertEquals(State.Finished(Ending.Stopped), state)
        assertEquals(listOf(Effect.CancelStream, Effect.Finalize(Ending.Stopped)), effects.takeLast(2))
        // A stop with no text yet is an empty response; a refusal wins.
        assertEquals(State.Finished(Ending.EmptyResponse), drive(ReplyStreamMachine, State.Idle, start, Event.Received(StreamEvent.Stopped(StopReason.END_TURN))).first)
        // REFUSAL ends as Refused even though no text arrived, whereas END_TURN with no text gave
        // EmptyResponse.
        assertEquals(State.Finished(Ending.Refused), drive(ReplyStreamMachine, State.Idle, start, Event.Received(StreamEvent.Stopped(StopReason.REFUSAL))).first)
    }

    @Test
    fun errorCodes() {
        // Builds a Failed ending and reads only its displayCode.
        fun code(kind: ProviderErrorKind, message: String = "", status: Int? = null) = Ending.Failed(kind, message, status).displayCode
        // Rate limits map to a fixed code. HTTP 400 messages about images, missing file ids or
        // prompt length map to their own codes, and any other 400 falls back to http_ plus the
        // status.
        assertEquals("rateLimited", code(ProviderErrorKind.RATE_LIMITED, "slow down", 429))
        assertEquals("images_unsupported", code(ProviderErrorKind.HTTP, "images are not supported by this model", 400))
        assertEquals("file_unavailable", code(ProviderErrorKind.HTTP, "file_id abc not found", 400))
        assertEquals("input_too_long", code(ProviderErrorKind.HTTP, "Prompt is too long", 400))
        assertEquals("http_400", code(ProviderErrorKind.HTTP, "bad request", 400))
        // A 404 maps to gone rather than http_404.
        assertEquals("gone", code(ProviderErrorKind.HTTP, "gone", 404))
        // A protocol error maps to protocol with no message or status.
        assertEquals("protocol", code(ProviderErrorKind.PROTOCOL))
        // Closing mid-stream is an interruption that can be continued.
        val closed = drive(ReplyStreamMachine, State.Idle, start, Event.StreamClosed).first as State.Finished
        assertEquals("interrupted", (closed.ending as Ending.Failed).displayCode)
        assertEquals(true, closed.ending.canContinue)
    }
}

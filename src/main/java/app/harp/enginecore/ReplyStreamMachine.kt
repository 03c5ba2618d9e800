/*
 * Drives one reply turn through a fixed path. A Start event may trigger compaction, then uploads
 * that are counted down one success at a time, then connection attempts, and finally streaming
 * phases. The turn ends in Finished with an Ending, and a Finalize effect is emitted on the way
 * in. The transition function keeps no state of its own: each call returns the next State and a
 * list of effects for the caller to perform, and the caller reports the outcomes back as events.
 * The ContextMode travels from Compacting or Uploading into Connecting, so retries know whether
 * imported history may be folded. Ending turns provider errors into display codes using message
 * text checks.
 */
package app.harp.enginecore

import app.harp.domain.isSwiftBlank
import app.harp.providerkit.ProviderError
import app.harp.providerkit.ProviderErrorKind
import app.harp.providerkit.ServerToolActivity
import app.harp.providerkit.StopReason
import app.harp.providerkit.StreamEvent
import app.harp.statekit.StateMachine
import app.harp.statekit.Transition

/**
 * Uploads, compaction, streaming, retry, stop, and ending as one state machine.
 *
 * Apply is emitted for every stream event a reducer consumes; uploads run per
 * attachment before the stream opens and abort the turn on the first failure;
 * a history rejection on a native context switches once to the folded context
 * mode; connection attempts cap at two; compaction failure still proceeds.
 */
object ReplyStreamMachine : StateMachine<ReplyStreamMachine.State, ReplyStreamMachine.Event, ReplyStreamMachine.Effect> {

    /**
     * The foldImported value goes into every OpenStream effect. A Native mode with canFold moves
     * to Folded once, and Folded has no path back to Native.
     */
    sealed interface ContextMode {
        /** Native context; [canFold] allows switching to [Folded] after a history rejection. */
        data class Native(val canFold: Boolean) : ContextMode {
            override val foldImported: Boolean get() = false
        }
        data object Folded : ContextMode {
            override val foldImported: Boolean get() = true
        }

        val foldImported: Boolean
    }

    sealed interface Event {
        /**
         * Start is only accepted in Idle. When compact is true, pendingUploads here is ignored and
         * the count comes from the compaction outcome event instead.
         */
        data class Start(
            val pendingUploads: Int,
            val hasImportedHistory: Boolean,
            val compact: Boolean = false,
        ) : Event
        data class Compacted(val pendingUploads: Int = 0) : Event
        data class CompactionFailed(
            val message: String,
            val pendingUploads: Int = 0,
        ) : Event
        /**
         * One success is reported per attachment, and each one lowers Uploading.remaining by one.
         */
        data object UploadSucceeded : Event
        data class UploadFailed(val message: String) : Event
        data class Received(val event: StreamEvent) : Event
        data class StreamFailed(val error: ProviderError) : Event
        /**
         * A close without a Stopped event becomes a Failed INTERRUPTED ending with an empty
         * message, so canContinue is true.
         */
        data object StreamClosed : Event
        data object UserStop : Event
        /**
         * Handled exactly like UserStop.
         */
        data object BackgroundTimeExpired : Event
    }

    sealed interface Effect {
        data class Apply(val event: StreamEvent) : Effect
        data object CancelStream : Effect
        data object CompactContext : Effect
        data object UploadAttachments : Effect
        /**
         * The attempt number starts at 1 and goes back to 1 when the mode switches to Folded.
         */
        data class OpenStream(val attempt: Int, val foldImported: Boolean) : Effect
        data class Finalize(val ending: Ending) : Effect
    }

    enum class ToolLabel {
        SEARCHING,
        READING_PAGE,
        READING_LINK,
    }

    sealed interface Phase {
        data object WaitingFirstToken : Phase
        data object Thinking : Phase
        data object Answering : Phase
        data class Tool(val label: ToolLabel) : Phase
    }

    sealed interface State {
        data object Idle : State {
            override val isActive: Boolean get() = false
        }
        data class Uploading(val remaining: Int, val mode: ContextMode) : State {
            override val isActive: Boolean get() = true
        }
        data class Compacting(val mode: ContextMode) : State {
            override val isActive: Boolean get() = true
        }
        data class Connecting(val attempt: Int, val mode: ContextMode) : State {
            override val isActive: Boolean get() = true
        }
        /**
         * hasText records whether non-blank text or a citation has arrived. It decides between
         * EmptyResponse and Completed when the stream stops.
         */
        data class Streaming(val phase: Phase, val hasText: Boolean) : State {
            override val isActive: Boolean get() = true
        }
        data class Finished(val ending: Ending) : State {
            override val isActive: Boolean get() = false
        }

        val isActive: Boolean
    }

    /**
     * A plain retry happens only while attempt is below this value, so each context mode gets at
     * most two connection attempts.
     */
    const val MAX_CONNECT_ATTEMPTS = 2

    const val FILE_UNAVAILABLE_CODE = "file_unavailable"

    const val INPUT_TOO_LONG_CODE = "input_too_long"

    const val IMAGES_UNSUPPORTED_CODE = "images_unsupported"

    /**
     * This hint is matched against the raw message, without lowercasing, unlike the other message
     * checks.
     */
    private const val IMAGES_UNSUPPORTED_HINT = "images are not supported"

    /** Error kinds whose raw value is used directly as the display code. */
    private val LOCALIZED_KINDS: Set<ProviderErrorKind> = setOf(
        ProviderErrorKind.UNAUTHORIZED,
        ProviderErrorKind.INSUFFICIENT_BALANCE,
        ProviderErrorKind.RATE_LIMITED,
        ProviderErrorKind.NETWORK,
        ProviderErrorKind.INTERRUPTED,
    )

    /** HTTP statuses that get their own "http_<status>" display code. */
    private val DOCUMENTED_HTTP_STATUSES: Set<Int> = setOf(400, 408, 413, 422, 500, 503, 504)

    sealed interface Ending {
        data class Completed(val reason: StopReason) : Ending {
            /**
             * Only MAX_TOKENS lets a completed reply be continued.
             */
            override val canContinue: Boolean get() = reason == StopReason.MAX_TOKENS
        }
        data class Failed(
            val kind: ProviderErrorKind,
            val message: String,
            val status: Int? = null,
        ) : Ending {
            override val canContinue: Boolean get() = kind == ProviderErrorKind.INTERRUPTED

            /**
             * The branches are tried in order. For example, an HTTP 400 with "file_id x not found"
             * gives FILE_UNAVAILABLE_CODE, while an HTTP 404 with message "boom" gives "boom".
             * Upload failures carry no status, so for them only the message and raw value branches
             * can apply.
             */
            val displayCode: String
                get() = when {
                    kind in LOCALIZED_KINDS -> kind.rawValue
                    kind == ProviderErrorKind.HTTP && status == 400 &&
                        message.contains(IMAGES_UNSUPPORTED_HINT) -> IMAGES_UNSUPPORTED_CODE
                    kind == ProviderErrorKind.HTTP && status == 400 && isFileUnavailable(message) -> FILE_UNAVAILABLE_CODE
                    kind == ProviderErrorKind.HTTP && status == 400 && isInputTooLong(message) -> INPUT_TOO_LONG_CODE
                    kind == ProviderErrorKind.HTTP && status in DOCUMENTED_HTTP_STATUSES -> "http_$status"
                    message.isEmpty() -> kind.rawValue
                    else -> message
                }
        }
        data object Refused : Ending {
            override val canContinue: Boolean get() = false
        }
        /** The stream stopped before any non-blank text arrived. */
        data object EmptyResponse : Ending {
            override val canContinue: Boolean get() = false
        }
        data object Stopped : Ending {
            override val canContinue: Boolean get() = true
        }

        val canContinue: Boolean
    }

    /**
     * The message must mention file_id and also one of the three phrases, compared
     * case-insensitively. For example, "File_ID abc Not Found" returns true.
     */
    fun isFileUnavailable(message: String): Boolean {
        val lowered = message.lowercase()
        if (!lowered.contains("file_id")) return false
        return lowered.contains("do not exist")
            || lowered.contains("not created under your account")
            || lowered.contains("not found")
    }

    /**
     * The first check needs both phrases together; any one of the later phrases is enough on its
     * own.
     */
    private fun isInputTooLong(message: String): Boolean {
        val lowered = message.lowercase()
        if (lowered.contains("user input too long") && lowered.contains("exceeds max")) return true
        return lowered.contains("maximum context length")
            || lowered.contains("context_length_exceeded")
            || lowered.contains("prompt is too long")
            || lowered.contains("input is too long")
    }

    /**
     * The checks run in order and the first match wins. In Connecting, a StreamFailed first tries
     * the fold switch, then a plain retry, and only then the generic failure. Any unmatched pair
     * outside Finished, such as Idle with UserStop, is Invalid.
     */
    override fun transition(state: State, event: Event): Transition<State, Effect> {
        // Idle + Start.
        if (state == State.Idle && event is Event.Start) {
            // Folding is only allowed when the turn has imported history.
            val mode: ContextMode = ContextMode.Native(canFold = event.hasImportedHistory)
            return if (event.compact) {
                Transition.Move(State.Compacting(mode), listOf(Effect.CompactContext))
            } else {
                uploadOrConnect(event.pendingUploads, mode)
            }
        }
        // Compacting.
        if (state is State.Compacting) {
            if (event is Event.Compacted) {
                return uploadOrConnect(event.pendingUploads, state.mode)
            }
            // The failure message is dropped and the turn carries on with the same mode.
            if (event is Event.CompactionFailed) {
                // Compaction never blocks sending.
                return uploadOrConnect(event.pendingUploads, state.mode)
            }
        }
        // Uploading.
        if (state is State.Uploading) {
            if (event == Event.UploadSucceeded) {
                // With remaining 2, the first success leaves 1, and the next success opens attempt
                // 1.
                if (state.remaining <= 1) {
                    return connect(1, state.mode)
                }
                return Transition.Move(state.copy(remaining = state.remaining - 1))
            }
            if (event is Event.UploadFailed) {
                // No status is set, so displayCode falls through to the message.
                return finish(Ending.Failed(kind = ProviderErrorKind.HTTP, message = event.message))
            }
        }
        // Streaming / Connecting — Received.
        if ((state is State.Connecting || state is State.Streaming) && event is Event.Received) {
            return receive(event.event, state)
        }
        // StreamFailed — fold-retry then plain retry.
        if (state is State.Connecting && event is Event.StreamFailed) {
            // The fold switch is only possible from Connecting; failures during Streaming are
            // never retried.
            val native = state.mode as? ContextMode.Native
            if (native != null && native.canFold && rejectsAssistantHistory(event.error)) {
                return connect(1, ContextMode.Folded)
            }
            // For example, a NETWORK failure on attempt 1 reconnects as attempt 2, and a second
            // failure falls through to Failed.
            if (state.attempt < MAX_CONNECT_ATTEMPTS && isRetryable(event.error)) {
                return connect(state.attempt + 1, state.mode)
            }
        }
        if ((state is State.Connecting || state is State.Streaming) && event is Event.StreamFailed) {
            // A cancelled stream counts as a user stop, which can be continued, rather than a
            // failure.
            if (event.error.kind == ProviderErrorKind.CANCELLED) {
                return finish(Ending.Stopped)
            }
            return finish(Ending.Failed(event.error.kind, event.error.message, event.error.status))
        }
        if (state is State.Connecting || state is State.Streaming) {
            if (event == Event.StreamClosed) {
                return finish(Ending.Failed(kind = ProviderErrorKind.INTERRUPTED, message = ""))
            }
        }
        // User stop / background expiry.
        if (state is State.Uploading || state is State.Compacting
            || state is State.Connecting || state is State.Streaming
        ) {
            // CancelStream is emitted even during uploading or compacting, before any stream is
            // open.
            if (event == Event.UserStop || event == Event.BackgroundTimeExpired) {
                return Transition.Move(
                    State.Finished(Ending.Stopped),
                    listOf(Effect.CancelStream, Effect.Finalize(Ending.Stopped)),
                )
            }
        }
        // Late or duplicate events after the ending are ignored rather than treated as errors.
        if (state is State.Finished) return Transition.Ignore
        return Transition.Invalid("ReplyStream: unexpected event")
    }

    private fun uploadOrConnect(
        pendingUploads: Int,
        mode: ContextMode,
    ): Transition<State, Effect> {
        // A count of zero or below skips uploading and connects straight away.
        if (pendingUploads > 0) {
            return Transition.Move(
                State.Uploading(pendingUploads, mode),
                listOf(Effect.UploadAttachments),
            )
        }
        return connect(1, mode)
    }

    private fun connect(
        attempt: Int,
        mode: ContextMode,
    ): Transition<State, Effect> = Transition.Move(
        State.Connecting(attempt, mode),
        listOf(Effect.OpenStream(attempt, mode.foldImported)),
    )

    private fun finish(ending: Ending): Transition<State, Effect> = Transition.Move(
        State.Finished(ending),
        listOf(Effect.Finalize(ending)),
    )

    private fun receive(
        event: StreamEvent,
        state: State,
    ): Transition<State, Effect> {
        // hasText starts false when coming from Connecting and only carries forward within
        // Streaming.
        val hasText = when (state) {
            is State.Streaming -> state.hasText
            else -> false
        }
        return when (event) {
            is StreamEvent.Started -> Transition.Move(
                State.Streaming(Phase.WaitingFirstToken, hasText),
                listOf(Effect.Apply(event)),
            )
            StreamEvent.ThinkingStarted, is StreamEvent.ThinkingDelta ->
                Transition.Move(
                    State.Streaming(Phase.Thinking, hasText),
                    listOf(Effect.Apply(event)),
                )
            StreamEvent.TextStarted -> Transition.Move(
                State.Streaming(Phase.Answering, hasText),
                listOf(Effect.Apply(event)),
            )
            is StreamEvent.TextDelta -> Transition.Move(
                State.Streaming(Phase.Answering, hasText || !event.text.isSwiftBlank()),
                listOf(Effect.Apply(event)),
            )
            is StreamEvent.CitationEvent -> Transition.Move(
                State.Streaming(Phase.Answering, hasText = true),
                listOf(Effect.Apply(event)),
            )
            is StreamEvent.Tool -> {
                // Search results and tool failures share the searching label.
                val label = when (event.activity) {
                    is ServerToolActivity.Searching,
                    is ServerToolActivity.SearchResults,
                    is ServerToolActivity.Failed -> ToolLabel.SEARCHING
                    is ServerToolActivity.OpeningPage -> ToolLabel.READING_PAGE
                    is ServerToolActivity.ReadingLink,
                    is ServerToolActivity.ReadLinkDone -> ToolLabel.READING_LINK
                }
                Transition.Move(
                    State.Streaming(Phase.Tool(label), hasText),
                    listOf(Effect.Apply(event)),
                )
            }
            // When already streaming, these events keep the current state and phase and only
            // produce Apply.
            StreamEvent.ThinkingEnded, StreamEvent.TextEnded,
            is StreamEvent.Artifacts, is StreamEvent.Title ->
                // These may arrive before any Started; tolerate them
                // while still connecting instead of a protocol
                // violation.
                if (state is State.Connecting) {
                    Transition.Move(
                        State.Streaming(Phase.WaitingFirstToken, hasText),
                        listOf(Effect.Apply(event)),
                    )
                } else {
                    Transition.Move(state, listOf(Effect.Apply(event)))
                }
            is StreamEvent.Stopped -> {
                // A refusal takes precedence over the empty check. For example, Stopped with
                // END_TURN after only whitespace deltas gives EmptyResponse.
                val ending: Ending = if (event.reason == StopReason.REFUSAL) {
                    Ending.Refused
                } else if (!hasText) {
                    Ending.EmptyResponse
                } else {
                    Ending.Completed(event.reason)
                }
                Transition.Move(
                    State.Finished(ending),
                    listOf(Effect.Apply(event), Effect.Finalize(ending)),
                )
            }
        }
    }

    /** A 400 whose message points at assistant/thinking/reasoning history being rejected. */
    fun rejectsAssistantHistory(error: ProviderError): Boolean {
        // Both word groups must match, and "reasoning" alone satisfies both. For example, "Invalid
        // signature in thinking block" returns true.
        if (error.kind == ProviderErrorKind.HTTP && error.status == 400) {
            val m = error.message.lowercase()
            return (m.contains("assistant") || m.contains("thinking") || m.contains("reasoning"))
                && (m.contains("signature") || m.contains("reasoning") || m.contains("must") || m.contains("invalid"))
        }
        return false
    }

    // Retry policy.

    fun isRetryable(error: ProviderError): Boolean {
        // Only network errors, rate limits, and HTTP 408 or 5xx are retried; HTTP 429 is not.
        return when (error.kind) {
            ProviderErrorKind.NETWORK, ProviderErrorKind.RATE_LIMITED -> true
            ProviderErrorKind.HTTP -> {
                // A missing status becomes 0, which is never retryable.
                val status = error.status ?: 0
                status >= 500 || status == 408
            }
            else -> false
        }
    }

}

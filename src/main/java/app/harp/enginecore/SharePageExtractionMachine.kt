package app.harp.enginecore

import app.harp.statekit.StateMachine
import app.harp.statekit.Transition

/**
 * State machine for **share page extraction** in the receive flow. Pure: inputs
 * are already-observed events (page finished, JSON extracted, failure, cancel);
 * outputs are effects the engine runs.
 *
 * - `transition(WaitingForPage, PageFinished)` → `Fetching` + `Fetch`.
 * - `transition(Fetching, JSON(text))` → `Delivered(text)` + `Complete`(JSON)+`Dispose`.
 * - `transition(WaitingForPage | Fetching, Failed(message))` → `Failed(message)` + `Complete`(Failed)+`Dispose`.
 * - `transition(WaitingForPage | Fetching, Cancel)` → `Cancelled` + `Dispose`.
 * - terminal states stay put; any event other than `Cancel` yields `DiscardCallback`.
 */
object SharePageExtractionMachine : StateMachine<SharePageExtractionMachine.State, SharePageExtractionMachine.Event, SharePageExtractionMachine.Effect> {

    sealed interface State {
        /** Waiting for the shared page to finish loading. */
        data object WaitingForPage : State
        /** Page loaded; the JSON extraction is running. */
        data object Fetching : State
        /** Terminal: JSON extracted and handed off. */
        data class Delivered(val text: String) : State {
            // Redact the body from the string form.
            override fun toString(): String = "Delivered(${text.length} chars)"
        }
        /** Terminal: extraction failed. */
        data class Failed(val message: String) : State
        /** Terminal: cancelled before completion. */
        data object Cancelled : State
    }

    sealed interface Event {
        /** The shared page finished loading. */
        data object PageFinished : Event
        /** The extraction returned JSON. */
        data class JSON(val text: String) : Event {
            // Redact the body from the string form.
            override fun toString(): String = "JSON(${text.length} chars)"
        }
        /** The extraction failed. */
        data class Failed(val message: String) : Event
        /** Cancelled before completion. */
        data object Cancel : Event
    }

    sealed interface Effect {
        /** Start the extraction now that the page loaded. */
        data object Fetch : Effect
        /** Deliver the extraction result (then dispose). */
        data class Complete(val result: Result) : Effect
        /** Release the extraction resources. */
        data object Dispose : Effect
        /** An event arrived after a terminal state; discard it without side effects. */
        data object DiscardCallback : Effect
    }

    /** The extraction outcome. */
    sealed interface Result {
        data class JSON(val text: String) : Result {
            // Redact the body from the string form.
            override fun toString(): String = "JSON(${text.length} chars)"
        }
        /**
         * Unlike JSON, the failure message is kept in the string form.
         */
        data class Failed(val message: String) : Result
    }

    /**
     * Both whens are exhaustive over sealed types, so adding a State or Event subtype fails to
     * compile until it is handled here.
     */
    override fun transition(state: State, event: Event): Transition<State, Effect> {
        // Both live states accept Failed and Cancel. Terminal states never leave, and there only
        // Cancel yields no effect.
        return when (state) {
            is State.WaitingForPage, is State.Fetching -> when (event) {
                // Only WaitingForPage starts the fetch. A repeated PageFinished while Fetching
                // stays put instead of moving and emitting Fetch again.
                Event.PageFinished -> if (state is State.WaitingForPage) Transition.Move(State.Fetching, listOf(Effect.Fetch)) else Transition.stay(state)
                is Event.JSON -> if (state is State.Fetching) {
                    // Complete comes before Dispose, so the result goes out before the extraction
                    // resources are released. JSON arriving while still WaitingForPage is rejected
                    // as Invalid.
                    Transition.Move(State.Delivered(event.text), listOf(Effect.Complete(Result.JSON(event.text)), Effect.Dispose))
                } else Transition.Invalid("JSON before page fetch")
                is Event.Failed -> Transition.Move(State.Failed(event.message), listOf(Effect.Complete(Result.Failed(event.message)), Effect.Dispose))
                // Cancel emits no Complete: only Dispose runs, so no Result is delivered on this
                // path.
                Event.Cancel -> Transition.Move(State.Cancelled, listOf(Effect.Dispose))
            }
            // Terminal states absorb repeats and discard late callbacks.
            is State.Delivered, is State.Failed, State.Cancelled -> Transition.stay(
                state,
                if (event == Event.Cancel) emptyList() else listOf(Effect.DiscardCallback),
            )
        }
    }
}

package app.harp.enginecore

import app.harp.statekit.StateMachine
import app.harp.statekit.Transition

/**
 * The archive import machine: single-flight (a Start while importing is
 * ignored), progress is clamped to [0, 1] and never decreases, and the
 * terminal states accept a new Start directly so a retry after failure needs
 * no reset.
 *
 * `Dismissed` moves any state except the closed sink to Closed (no effect).
 * `Progressed`/`Finished`/`Failed` in the closed sink are Ignored, not Invalid,
 * since a running import may still report after closing.
 */
object ArchiveImportMachine : StateMachine<ArchiveImportMachine.State, ArchiveImportMachine.Event, ArchiveImportMachine.Effect> {
    sealed interface State {
        data object Idle : State

        /**
         * From 0.6, a report of 0.4 keeps 0.6, a report of 1.5 gives 1.0, and a report of -0.2
         * keeps 0.6.
         */
        data class Importing(val progress: Double) : State

        data class Done(val count: Int) : State

        data class Failed(val message: String) : State

        /** Dismissed; late results are ignored, a new Start is invalid. */
        data object Closed : State
    }

    sealed interface Event {
        data class Start(val source: String) : Event

        data class Progressed(val fraction: Double) : Event

        data class Finished(val count: Int) : Event

        data class Failed(val message: String) : Event

        /** Any state except Closed → Closed (no effect). */
        data object Dismissed : Event

        /** Any state except Closed → Idle. */
        data object Reset : Event
    }

    sealed interface Effect {
        /**
         * Emitted only on a Start from Idle, Done or Failed; a Start while importing emits
         * nothing.
         */
        data class Run(val source: String) : Effect
    }

    override fun transition(
        state: State,
        event: Event,
    ): Transition<State, Effect> {
        // Checked before the event switch so Dismissed in Closed is ignored rather than moving to
        // Closed again; the branches below treat Closed as unreachable.
        if (state is State.Closed) {
            // Late progress/results and a repeated dismissal are no-ops; Start and
            // Reset are invalid once closed.
            return when (event) {
                is Event.Progressed, is Event.Finished, is Event.Failed,
                Event.Dismissed,
                -> Transition.Ignore

                is Event.Start, Event.Reset -> Transition.Invalid("closed archive import")
            }
        }
        return when (event) {
            // Matched before the state, so it applies to Idle, Importing, Done and Failed alike.
            Event.Dismissed -> Transition.Move(State.Closed)

            is Event.Start ->
                when (state) {
                    State.Idle, is State.Done, is State.Failed ->
                        Transition.Move(State.Importing(0.0), listOf(Effect.Run(event.source)))

                    is State.Importing -> Transition.Ignore

                    // Closed was consumed by the sink check above; the compiler keeps
                    // the exhaustiveness honest.
                    State.Closed -> Transition.Invalid("closed archive import")
                }

            is Event.Progressed ->
                when (state) {
                    is State.Importing ->
                        Transition.Move(
                            state.copy(progress = maxOf(state.progress, event.fraction.coerceIn(0.0, 1.0))),
                        )
                    // Progress outside a running import is ignored.
                    else -> Transition.Ignore
                }

            is Event.Finished ->
                when (state) {
                    is State.Importing -> Transition.Move(State.Done(event.count))
                    else -> Transition.Invalid("result without a running import")
                }

            is Event.Failed ->
                when (state) {
                    is State.Importing -> Transition.Move(State.Failed(event.message))
                    else -> Transition.Invalid("result without a running import")
                }

            // Reset during an import moves to Idle with no effect, so that run's later Finished or
            // Failed is Invalid and its Progressed is ignored.
            Event.Reset -> Transition.Move(State.Idle)
        }
    }

    /** True while an import is running. */
    fun isBusy(state: State): Boolean = state is State.Importing
}

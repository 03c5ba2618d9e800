/*
 * A pure state machine that tracks a single render at a time and performs no work itself. The host
 * feeds Events into transition and carries out the returned Effects. Each Render request raises
 * the revision, cancels any render still in flight and asks the host to render. Completions and
 * failures are matched to a render by revision, and stale ones are discarded. Close keeps the
 * current revision and cancels an active render.
 */
package app.harp.enginecore

import app.harp.statekit.StateMachine
import app.harp.statekit.Transition

class SnapshotRenderMachine<Input, Output> : StateMachine<
    SnapshotRenderMachine.State<Input, Output>,
    SnapshotRenderMachine.Event<Input, Output>,
    SnapshotRenderMachine.Effect<Input, Output>,
    > {

    /**
     * Lifecycle of one snapshot render.
     *
     * Every state carries the revision it was reached at; completions are
     * matched against it.
     */
    sealed interface State<out Input, out Output> {
        val revision: Long

        /**
         * Idle starts at revision 0, so the first Render request produces revision 1.
         */
        data class Idle(override val revision: Long = 0L) : State<Nothing, Nothing>

        data class Rendering<Input>(
            override val revision: Long,
            val input: Input,
        ) : State<Input, Nothing> {
            // The input is left out of the string form.
            override fun toString(): String = "Rendering(revision=$revision)"
        }

        data class Ready<Output>(
            override val revision: Long,
            val output: Output,
        ) : State<Nothing, Output> {
            // The output is left out of the string form.
            override fun toString(): String = "Ready(revision=$revision)"
        }

        data class Failed(
            override val revision: Long,
            val cause: Throwable,
        ) : State<Nothing, Nothing>

        data class Closed(
            override val revision: Long,
        ) : State<Nothing, Nothing>
    }

    /** Requests and render completions fed to the machine. */
    sealed interface Event<out Input, out Output> {
        data class Render<Input>(val input: Input) : Event<Input, Nothing> {
            override fun toString(): String = "Render"
        }

        data class Rendered<Output>(
            val revision: Long,
            val output: Output,
        ) : Event<Nothing, Output> {
            override fun toString(): String = "Rendered(revision=$revision)"
        }

        data class Failed(
            val revision: Long,
            val cause: Throwable,
        ) : Event<Nothing, Nothing>

        data object Close : Event<Nothing, Nothing>
    }

    /** Host-visible intent. The machine itself performs none of it. */
    sealed interface Effect<out Input, out Output> {
        data class Render<Input>(
            val revision: Long,
            val input: Input,
        ) : Effect<Input, Nothing> {
            override fun toString(): String = "Render(revision=$revision)"
        }

        data class Apply<Output>(val output: Output) : Effect<Nothing, Output> {
            override fun toString(): String = "Apply"
        }

        data class ReportFailure(val cause: Throwable) : Effect<Nothing, Nothing>

        data class Cancel(val revision: Long) : Effect<Nothing, Nothing>

        data class Discard(val revision: Long) : Effect<Nothing, Nothing>
    }

    override fun transition(
        state: State<Input, Output>,
        event: Event<Input, Output>,
    ): Transition<State<Input, Output>, Effect<Input, Output>> = when (event) {
        is Event.Render -> {
            if (state is State.Closed) {
                Transition.Invalid("render after close")
            } else {
                // The revision rises by one per request from any state except Closed. For example,
                // from Ready(3) a Render moves to Rendering(4) and emits Render(4, input).
                val revision = state.revision + 1
                val effects = buildList {
                    // Cancel is listed before the new Render, so the host is told to stop revision
                    // N before starting N+1.
                    if (state is State.Rendering) add(Effect.Cancel(state.revision))
                    add(Effect.Render(revision, event.input))
                }
                Transition.Move(State.Rendering(revision, event.input), effects)
            }
        }

        is Event.Rendered -> {
            val current = state.revision
            when {
                // Completions older than the current revision are stale and leave the state
                // unchanged with a Discard. For example, in Rendering(5) a Rendered(4) yields
                // Discard(4). After Close at revision 5, a late Rendered(5) is also discarded
                // rather than rejected.
                event.revision < current ||
                    state is State.Closed && event.revision == state.revision ->
                    Transition.stay(state, listOf(Effect.Discard(event.revision)))

                // Output is applied only when the completion matches the revision being rendered.
                // A matching revision while Idle, Ready or Failed falls through to Invalid. So
                // does any revision newer than the current one.
                state is State.Rendering && event.revision == state.revision -> {
                    Transition.Move(
                        State.Ready(event.revision, event.output),
                        listOf(Effect.Apply(event.output)),
                    )
                }

                else -> Transition.Invalid("completion without matching render")
            }
        }

        is Event.Failed -> {
            val current = state.revision
            when {
                event.revision < current ||
                    state is State.Closed && event.revision == state.revision ->
                    Transition.stay(state, listOf(Effect.Discard(event.revision)))

                // Follows the same rules as Rendered, but moves to Failed and reports the cause
                // instead of applying output.
                state is State.Rendering && event.revision == state.revision ->
                    Transition.Move(
                        State.Failed(event.revision, event.cause),
                        listOf(Effect.ReportFailure(event.cause)),
                    )

                else -> Transition.Invalid("failure without matching render")
            }
        }

        // Close is accepted from every state, including Closed. It keeps the revision so that late
        // completions for it can be discarded.
        Event.Close -> Transition.Move(
            State.Closed(state.revision),
            if (state is State.Rendering) listOf(Effect.Cancel(state.revision)) else emptyList(),
        )
    }
}

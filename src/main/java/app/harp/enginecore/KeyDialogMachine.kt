/*
 * Runs the Add/Edit API key dialog as a pure state machine. `transition` maps each state and event
 * pair to one of three results: a move to a new state with effects for an executor to run, Ignore,
 * or Invalid. A test request moves Editing or Tested to Testing and emits TestReachability, and
 * the reply moves it to Tested. A save request moves Editing or Tested to Saving and emits
 * SaveKey. Saving returns to Editing when Saved or SaveFailed comes back. Every state carries the
 * Draft, so the user's edits survive tests and failed saves.
 */
package app.harp.enginecore

import app.harp.providerkit.ProviderConnection
import app.harp.providerkit.ReachabilityResult
import app.harp.statekit.StateMachine
import app.harp.statekit.Transition

/**
 * Add/Edit API Key dialog: draft editing, in-dialog test, Save (effect),
 * and success/error replies from the executor.
 */
object KeyDialogMachine : StateMachine<KeyDialogMachine.State, KeyDialogMachine.Event, KeyDialogMachine.Effect> {

    /**
     * `error` holds the message from the last SaveFailed. Each DraftChanged and each successful
     * save clears it.
     */
    data class Draft(
        val providerId: String,
        val connection: ProviderConnection,
        val keyID: String? = null,
        val name: String = "",
        val credential: String = "",
        val error: String? = null,
    ) {
        /**
         * The credential is masked here because the generated data-class `toString` would print it
         * in full.
         */
        override fun toString() = "Draft(providerId=$providerId, connection=$connection, " +
            "keyID=$keyID, name=$name, credential=***, error=$error)"
    }

    /**
     * Every state exposes `draft`, so state changes copy it forward rather than rebuilding it.
     */
    sealed interface State { val draft: Draft
        data class Editing(override val draft: Draft) : State
        data class Testing(override val draft: Draft) : State
        data class Tested(override val draft: Draft, val result: ReachabilityResult) : State
        data class Saving(override val draft: Draft) : State
    }

    sealed interface Event {
        data class DraftChanged(val draft: Draft) : Event
        data object TestRequested : Event
        data class TestFinished(val result: ReachabilityResult) : Event
        data object SaveRequested : Event
        data object Saved : Event
        data class SaveFailed(val message: String) : Event
    }

    sealed interface Effect {
        data class TestReachability(val connection: ProviderConnection,
                                    val apiKey: String) : Effect {
            /**
             * The key is masked so that logging the effect does not print it.
             */
            override fun toString() = "TestReachability(connection=$connection, apiKey=***)"
        }
        /** Executor saves the key then replies Saved/SaveFailed. */
        data class SaveKey(val draft: Draft) : Effect
        data object Dismiss : Effect
    }

    override fun transition(state: State, event: Event): Transition<State, Effect> = when {
        state is State.Editing && event is Event.DraftChanged ->
            Transition.Move(State.Editing(cleared(event.draft)))
        state is State.Editing && event is Event.TestRequested ->
            Transition.Move(State.Testing(state.draft),
                listOf(Effect.TestReachability(state.draft.connection, state.draft.credential)))
        state is State.Editing && event is Event.SaveRequested ->
            Transition.Move(State.Saving(state.draft), listOf(Effect.SaveKey(state.draft)))

        // Tested keeps the result next to the draft, which may now carry a detected auth header.
        state is State.Testing && event is Event.TestFinished ->
            // Adopt the auth header detected by the reachability test.
            Transition.Move(State.Tested(state.draft.withDetectedAuth(event.result), event.result))
        state is State.Testing &&
            (event is Event.TestRequested || event is Event.SaveRequested) ->
            Transition.Ignore
        // Edits made during a test are dropped, so the draft in Tested is the one the test ran
        // against.
        state is State.Testing && event is Event.DraftChanged ->
            Transition.Ignore

        // An edit after a test returns to Editing and drops the result, because that result
        // described the earlier draft.
        state is State.Tested && event is Event.DraftChanged ->
            Transition.Move(State.Editing(cleared(event.draft)))
        state is State.Tested && event is Event.TestRequested ->
            Transition.Move(State.Testing(state.draft),
                listOf(Effect.TestReachability(state.draft.connection, state.draft.credential)))
        state is State.Tested && event is Event.SaveRequested ->
            Transition.Move(State.Saving(state.draft), listOf(Effect.SaveKey(state.draft)))

        state is State.Saving && event is Event.Saved ->
            // Clear the error and dismiss the dialog on success.
            Transition.Move(State.Editing(cleared(state.draft)), listOf(Effect.Dismiss))
        // The draft is kept and the message is attached, so the user can correct it and request
        // Save again from Editing.
        state is State.Saving && event is Event.SaveFailed ->
            Transition.Move(State.Editing(state.draft.copy(error = event.message)))
        // User input is ignored while the save is in flight.
        state is State.Saving &&
            (event is Event.TestRequested || event is Event.SaveRequested) ->
            Transition.Ignore
        state is State.Saving && event is Event.DraftChanged ->
            Transition.Ignore
        // A reply that arrives outside the state that awaits it is ignored rather than reported as
        // Invalid.
        event is Event.TestFinished && state !is State.Testing -> Transition.Ignore
        (event is Event.Saved || event is Event.SaveFailed) && state !is State.Saving -> Transition.Ignore
        else -> Transition.Invalid("KeyDialog: unexpected event")
    }

    // Drops any error message from the draft.
    private fun cleared(draft: Draft): Draft = draft.copy(error = null)

    /**
     * The dialog always opens in Editing, and the given draft's error is kept as passed.
     */
    fun initial(draft: Draft): State = State.Editing(draft)

    /**
     * This returns the same draft when the result is not Reachable, has no detected header, or
     * matches the current header. For example, if the current header is "Authorization" and the
     * detected one is "X-Api-Key", the result is a copy whose connection uses "X-Api-Key".
     */
    private fun Draft.withDetectedAuth(result: ReachabilityResult): Draft {
        val detected = (result as? ReachabilityResult.Reachable)?.detectedAuthHeader
            ?: return this
        if (detected == connection.authHeader) return this
        return copy(connection = connection.copy(authHeader = detected))
    }
}

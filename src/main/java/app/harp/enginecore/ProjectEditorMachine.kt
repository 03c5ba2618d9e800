package app.harp.enginecore

import app.harp.domain.Project
import app.harp.domain.trimSwift
import app.harp.statekit.StateMachine
import app.harp.statekit.Transition
import java.time.Instant

/**
 * Creating a project is a little more than storing a name: the entry is rejected when it has no name.
 *
 * Existence is separate. Nothing here touches the repository: [Effect.Save] does, and what comes back
 * arrives as [Event.SaveSucceeded] or [Event.SaveFailed], so re-submitting has something to act on.
 */
object ProjectEditorMachine : StateMachine<ProjectEditorMachine.State, ProjectEditorMachine.Event, ProjectEditorMachine.Effect> {

    const val INVALID_REASON = "ProjectEditor: event is not allowed in this state"

    sealed interface State {
        data class Editing(val draft: Project) : State
        data class Saving(val draft: Project) : State
        /** The draft survives the failure so the form can be re-displayed with it, not cleared. */
        data class Failed(val draft: Project, val failure: Failure) : State
        data class Saved(val draft: Project) : State
    }

    sealed interface Event {
        data class NameChanged(val name: String) : Event
        data class InstructionsChanged(val instructions: String) : Event
        data class Submit(val at: Instant) : Event
        data object SaveSucceeded : Event
        data class SaveFailed(val message: String) : Event
    }

    sealed interface Effect {
        data class Save(val project: Project) : Effect
    }

    sealed interface Failure {
        data object NameRequired : Failure
        data class Save(val message: String) : Failure
    }

    override fun transition(state: State, event: Event): Transition<State, Effect> = when (state) {
        is State.Editing -> edit(state.draft, event)
        // A failed save can be corrected and retried. Nothing else about it is terminal.
        is State.Failed -> edit(state.draft, event)
        is State.Saving -> when (event) {
            // Only the save outcome is accepted here. Edits and a second Submit are rejected, so
            // one Save is in flight at a time.
            Event.SaveSucceeded -> Transition.Move(State.Saved(state.draft))
            is Event.SaveFailed -> Transition.Move(State.Failed(state.draft, Failure.Save(event.message)))
            else -> ignored()
        }
        // Terminal: the record exists, so every event is rejected.
        is State.Saved -> ignored()
    }

    /** Identical from a fresh form and from one that already failed: the two differ only in the draft. */
    private fun edit(draft: Project, event: Event): Transition<State, Effect> = when (event) {
        is Event.NameChanged -> Transition.Move(State.Editing(draft.copy(name = event.name)))
        is Event.InstructionsChanged -> Transition.Move(State.Editing(draft.copy(instructions = event.instructions)))
        is Event.Submit -> when {
            // A name of only whitespace counts as empty. The untrimmed draft goes into Failed, so
            // the form re-displays exactly what was typed.
            draft.name.trimSwift().isEmpty() ->
                Transition.Move(State.Failed(draft, Failure.NameRequired))
            else -> {
                // Trimming happens only on a valid submit, so the draft keeps the user's spaces
                // while editing. Saving, the Save effect and the later Saved state all hold this
                // same trimmed copy.
                val clean = draft.copy(
                    name = draft.name.trimSwift(),
                    instructions = draft.instructions.trimSwift(),
                    // The clock is the caller's.
                    updatedAt = event.at,
                )
                Transition.Move(State.Saving(clean), listOf(Effect.Save(clean)))
            }
        }
        else -> ignored()
    }

    /**
     * Rejection is a Transition.Invalid carrying INVALID_REASON, not a Move, so no new state or
     * effect is produced.
     */
    private fun ignored(): Transition<State, Effect> = Transition.Invalid(INVALID_REASON)
}

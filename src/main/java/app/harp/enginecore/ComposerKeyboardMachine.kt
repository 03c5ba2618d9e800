/*
 * Decides what a Return key press in the composer does, based on the stored send-button
 * preference. The state only records that preference: PreferenceChanged replaces it, while
 * ReturnPressed keeps the state and emits exactly one effect to pass the key to the system,
 * swallow it, or send.
 */
package app.harp.enginecore

import app.harp.statekit.StateMachine
import app.harp.statekit.Transition

object ComposerKeyboardMachine : StateMachine<ComposerKeyboardMachine.State, ComposerKeyboardMachine.Event, ComposerKeyboardMachine.Effect> {
    sealed interface State {
        data object ReturnSends : State
        data object IndependentSendButton : State
    }

    enum class Phase { PRESSED, REPEATED, RELEASED }

    sealed interface Event {
        data class PreferenceChanged(val useIndependentSendButton: Boolean) : Event
        data class ReturnPressed(
            val composer: ComposerMachine.State,
            val talk: TalkModeMachine.State,
            val composing: Boolean,
            val shift: Boolean,
            val phase: Phase,
        ) : Event
    }

    sealed interface Effect {
        data object UseSystemInput : Effect
        data object ConsumeReturn : Effect
        data object SendTapped : Effect
    }

    /**
     * PreferenceChanged uses this same mapping, so the setup code and transitions agree on the
     * state.
     */
    fun state(useIndependentSendButton: Boolean): State =
        if (useIndependentSendButton) State.IndependentSendButton else State.ReturnSends

    override fun transition(state: State, event: Event): Transition<State, Effect> = when (event) {
        is Event.PreferenceChanged -> Transition.Move(state(event.useIndependentSendButton))
        is Event.ReturnPressed -> {
            // Return only sends on the initial press in keyboard mode with a non-empty draft.
            val effect = when {
                // These checks come first, so shift+Return hands the key to the system even when a
                // draft exists.
                event.composing || event.shift || state == State.IndependentSendButton -> Effect.UseSystemInput
                // Repeats, releases and any non-keyboard talk state are swallowed rather than
                // passed to the system.
                event.phase != Phase.PRESSED || event.talk != TalkModeMachine.State.Keyboard -> Effect.ConsumeReturn
                event.composer is ComposerMachine.State.Editing && !event.composer.draft.isEmpty -> Effect.SendTapped
                else -> Effect.ConsumeReturn
            }
            Transition.Move(state, listOf(effect))
        }
    }
}

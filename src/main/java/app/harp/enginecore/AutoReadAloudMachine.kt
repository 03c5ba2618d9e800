package app.harp.enginecore

import app.harp.statekit.StateMachine
import app.harp.statekit.Transition

/**
 * The "auto read-aloud" slice: the persisted preference and the last-triggered
 * `messageID` guard. This machine only decides when to start or stop reading;
 * the actual speech is done elsewhere in response to its effects.
 */
object AutoReadAloudMachine :
    StateMachine<AutoReadAloudMachine.State, AutoReadAloudMachine.Event, AutoReadAloudMachine.Effect> {

    data class State(
        val isEnabled: Boolean = false,
        val lastTriggeredMessageID: String? = null,
    )

    sealed interface Event {
        /** Manual toggle — stops reading immediately when turned off
         *  (rather than waiting for the next turn to finish). */
        data object Toggled : Event

        /** Preference set from outside; ignored if it matches the current value. */
        data class PreferenceChanged(val enabled: Boolean) : Event

        /** A reply finished. Start reading only if enabled, the trimmed text is non-empty,
         *  AND this is a NEW completion (messageID differs from lastTriggeredMessageID). */
        data class ReplyCompleted(val messageID: String, val text: String) : Event

        /** The conversation changed — resets the last-triggered guard. */
        data object ConversationChanged : Event
    }

    sealed interface Effect {
        data class StartReading(val messageID: String, val text: String) : Effect
        data object StopReading : Effect
        data class Persist(val enabled: Boolean) : Effect
        data class Notify(val enabled: Boolean) : Effect
    }

    override fun transition(state: State, event: Event): Transition<State, Effect> = when (event) {
        is Event.Toggled -> {
            val newEnabled = !state.isEnabled
            // Turning off emits StopReading after persisting and notifying, so speech in progress
            // is cut off; turning on starts nothing until the next reply.
            Transition.Move(
                state = state.copy(isEnabled = newEnabled),
                effects = if (newEnabled) listOf(Effect.Persist(true), Effect.Notify(true))
                else listOf(Effect.Persist(false), Effect.Notify(false), Effect.StopReading),
            )
        }
        is Event.PreferenceChanged -> {
            if (event.enabled == state.isEnabled) {
                Transition.Ignore
            } else {
                // An outside change neither persists nor notifies; it only stops speech when
                // disabling.
                Transition.Move(
                    state = state.copy(isEnabled = event.enabled),
                    effects = if (!event.enabled) listOf(Effect.StopReading) else emptyList(),
                )
            }
        }
        is Event.ReplyCompleted -> {
            val trimmed = event.text.trim()
            // Only the most recent ID is remembered, so completions A, B, then A again would read
            // A twice.
            val alreadyTriggered = state.lastTriggeredMessageID == event.messageID
            if (state.isEnabled && trimmed.isNotEmpty() && !alreadyTriggered) {
                // The guard is recorded only when reading starts, so a reply completed while
                // disabled or blank can still trigger if it completes again.
                Transition.Move(
                    state = state.copy(lastTriggeredMessageID = event.messageID),
                    effects = listOf(Effect.StartReading(messageID = event.messageID, text = trimmed)),
                )
            } else {
                Transition.Ignore
            }
        }
        is Event.ConversationChanged -> {
            // When the guard is already cleared, ignore rather than emit a Move that changes
            // nothing.
            if (state.lastTriggeredMessageID == null) {
                Transition.Ignore
            } else {
                Transition.Move(state = state.copy(lastTriggeredMessageID = null))
            }
        }
    }
}

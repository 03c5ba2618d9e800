package app.harp.enginecore

import app.harp.domain.ChatDefaults
import app.harp.domain.ContextLength
import app.harp.domain.ProviderID
import app.harp.domain.ThinkingEffort
import app.harp.statekit.StateMachine
import app.harp.statekit.Transition

/**
 * The chat-defaults editor machine: the settings the next conversation
 * starts with.
 *
 * It handles exactly two things: adopting a newer snapshot from outside
 * ([Event.Sync]) and applying a user edit ([Event.Edit]), which moves to the
 * edited defaults and emits a [Effect.Persist] effect. Nothing here reaches
 * the provider.
 *
 * The edited thinking effort is clamped by [ThinkingEffortPolicy] to the
 * supported efforts the caller supplies with the edit.
 */
object ChatDefaultsMachine : StateMachine<ChatDefaultsMachine.State, ChatDefaultsMachine.Event, ChatDefaultsMachine.Effect> {
    data class State(val defaults: ChatDefaults)

    sealed interface Event {
        /** New defaults arrived from outside; they replace the current ones. */
        data class Sync(val defaults: ChatDefaults) : Event

        /** One user edit; fields left null keep their current value. */
        data class Edit(
            val providerId: ProviderID? = null,
            val model: String? = null,
            val thinkingEffort: ThinkingEffort? = null,
            val webSearch: Boolean? = null,
            val contextLength: ContextLength? = null,
            val supportedEfforts: List<ThinkingEffort>,
        ) : Event
    }

    sealed interface Effect {
        data class Persist(val defaults: ChatDefaults) : Effect
    }

    override fun transition(
        state: State,
        event: Event,
    ): Transition<State, Effect> = when (event) {
        is Event.Sync -> Transition.Move(State(event.defaults))

        is Event.Edit -> {
            val model = event.model ?: state.defaults.model
            // Clamping uses the merged effort, so an edit that leaves the effort null still checks
            // the current effort against the supplied efforts.
            val effort = ThinkingEffortPolicy.clamp(
                event.thinkingEffort ?: state.defaults.thinkingEffort,
                event.supportedEfforts,
            )
            val defaults = state.defaults.copy(
                model = model,
                thinkingEffort = effort,
                webSearch = event.webSearch ?: state.defaults.webSearch,
                contextLength = event.contextLength ?: state.defaults.contextLength,
                providerId = event.providerId ?: state.defaults.providerId,
            )
            // Every edit emits Persist, even one that leaves the defaults unchanged.
            Transition.Move(State(defaults), listOf(Effect.Persist(defaults)))
        }
    }
}

/*
 * Drives the sidebar button between visible and hidden; the Nothing type parameter means
 * transitions carry no effect.
 */
package app.harp.chat

import app.harp.statekit.StateMachine
import app.harp.statekit.Transition

object SidebarButtonMachine : StateMachine<SidebarButtonMachine.State, SidebarButtonMachine.Event, Nothing> {
    enum class State(val hidden: Boolean) {
        VISIBLE(hidden = false),
        HIDDEN(hidden = true),
    }

    sealed interface Event {
        data object Show : Event
        data object Hide : Event
        companion object {
            /**
             * Maps a stored flag to the event that reproduces it, e.g. true gives Hide.
             */
            fun fromHidden(hidden: Boolean): Event = if (hidden) Hide else Show
        }
    }

    /**
     * Ignores the current state: Show always moves to VISIBLE and Hide to HIDDEN, even when
     * already there.
     */
    override fun transition(
        state: State,
        event: Event,
    ): Transition<State, Nothing> =
        if (event == Event.Show) Transition.Move(State.VISIBLE)
        else Transition.Move(State.HIDDEN)
}

/*
 * Tracks one announcement at a time through the Idle, Pending and Showing states. It emits the
 * persist effect only on the step from Pending to Showing. A Received event queues or replaces the
 * pending announcement, and while one is showing it keeps the current state. Presented moves the
 * pending announcement to Showing, and Dismissed returns to Idle. An event that arrives out of
 * order yields an Invalid transition with the shared reason.
 */
package app.harp.enginecore

import app.harp.statekit.StateMachine
import app.harp.statekit.Transition

/**
 * Pure presentation policy for one announcement at a time.
 */
object AnnouncementMachine : StateMachine<AnnouncementMachine.State, AnnouncementMachine.Event, AnnouncementMachine.Effect> {
    const val INVALID_REASON = "Announcement: unexpected event"

    sealed interface State {
        data object Idle : State
        data class Pending(val announcement: Announcement) : State
        data class Showing(val announcement: Announcement) : State
    }

    sealed interface Event {
        data class Received(val announcement: Announcement) : Event
        data object Presented : Event
        data object Dismissed : Event
    }

    sealed interface Effect {
        data class PersistShownAnnouncement(val id: String) : Effect
    }

    override fun transition(state: State, event: Event): Transition<State, Effect> = when (event) {
        is Event.Received -> received(state, event.announcement)
        Event.Presented -> presented(state)
        Event.Dismissed -> dismissed(state)
    }

    private fun received(state: State, announcement: Announcement): Transition<State, Effect> = when (state) {
        State.Idle -> Transition.Move(State.Pending(announcement))
        is State.Pending -> if (state.announcement.id == announcement.id) {
            Transition.Move(state)
        } else {
            Transition.Move(State.Pending(announcement))
        }
        is State.Showing -> Transition.Move(state)
    }

    /**
     * A repeated Presented while showing keeps the state and does not persist a second time.
     */
    private fun presented(state: State): Transition<State, Effect> = when (state) {
        is State.Pending -> Transition.Move(
            State.Showing(state.announcement),
            listOf(Effect.PersistShownAnnouncement(state.announcement.id)),
        )
        is State.Showing -> Transition.Move(state)
        State.Idle -> Transition.Invalid(INVALID_REASON)
    }

    /**
     * Dismissing anything but a showing announcement is invalid, including one that is still
     * pending.
     */
    private fun dismissed(state: State): Transition<State, Effect> = when (state) {
        is State.Showing -> Transition.Move(State.Idle)
        is State.Pending,
        State.Idle -> Transition.Invalid(INVALID_REASON)
    }
}

/*
 * Runs a toast queue as a pure state machine that returns the new state together with the effects
 * the host must carry out. At most one toast is shown at a time, and up to MAX_QUEUE_LENGTH more
 * wait in arrival order. A shown toast gets Present and ScheduleDismiss effects, and the ID in
 * ScheduleDismiss lets a later TimerFired be matched to it. Timer and manual-dismiss events both
 * go through advanceQueue.
 */
package app.harp.enginecore

import app.harp.domain.trimSwift
import app.harp.statekit.StateMachine
import app.harp.statekit.Transition

object ToastQueueMachine : StateMachine<ToastQueueMachine.State, ToastQueueMachine.Event, ToastQueueMachine.Effect> {

    /**
     * Counts only waiting toasts, not the one being shown, so up to four can be held at once.
     */
    const val MAX_QUEUE_LENGTH = 3

    /**
     * nextID grows only when a toast is accepted, so swallowed duplicates and drops from a full
     * queue use up no ID.
     */
    data class State(
        val current: ToastItem? = null,
        val queue: List<ToastItem> = emptyList(),
        val nextID: Long = 1,
    )

    sealed interface Event {
        data class Enqueue(
            val message: String,
            val key: String? = null,
            val durationSeconds: Double = 2.6,
        ) : Event

        data class TimerFired(val id: Long) : Event
        data object DismissCurrent : Event
        data object ClearAll : Event
    }

    sealed interface Effect {
        data class Present(val item: ToastItem) : Effect
        data class ScheduleDismiss(val id: Long, val durationSeconds: Double) : Effect
        data object HideCurrent : Effect
    }

    override fun transition(state: State, event: Event): Transition<State, Effect> = when (event) {
        is Event.Enqueue -> {
            val normalized = event.message.trimSwift()
            if (normalized.isEmpty()) {
                Transition.Invalid("ToastQueue: empty message")
            } else if (event.durationSeconds <= 0) {
                Transition.Invalid("ToastQueue: non-positive duration")
            } else {
                // An explicit key wins; otherwise the trimmed text is the key, so "Hi " and "Hi"
                // count as the same toast.
                val dedupKey = event.key ?: normalized
                // Duplicates are checked against the shown toast and the waiting toasts, not
                // against toasts already dismissed.
                val duplicateWithCurrent = state.current?.deduplicationKey == dedupKey
                val duplicateInQueue = state.queue.any { it.deduplicationKey == dedupKey }
                if (duplicateWithCurrent || duplicateInQueue) {
                    Transition.Move(state) // swallow-duplicate
                } else {
                    val item = ToastItem(
                        id = state.nextID,
                        message = normalized,
                        deduplicationKey = dedupKey,
                        durationSeconds = event.durationSeconds,
                    )
                    val withNextID = state.copy(nextID = state.nextID + 1)
                    // When nothing is showing, the toast is presented at once and its dismiss is
                    // scheduled under the same ID. For example, nextID 5 gives item 5 and
                    // ScheduleDismiss(5, duration).
                    if (state.current == null) {
                        Transition.Move(
                            withNextID.copy(current = item),
                            listOf(Effect.Present(item), Effect.ScheduleDismiss(item.id, event.durationSeconds)),
                        )
                    } else if (state.queue.size < MAX_QUEUE_LENGTH) {
                        // A queued item gets no effects until advanceQueue promotes it.
                        Transition.Move(withNextID.copy(queue = state.queue + item))
                    } else {
                        // queue full - ignore
                        Transition.Move(state)
                    }
                }
            }
        }

        is Event.TimerFired -> {
            val current = state.current
            // A timer for a toast that was already dismissed or replaced carries an old ID and is
            // rejected, so it cannot hide the newer toast.
            if (current == null || current.id != event.id) {
                Transition.Invalid("ToastQueue: stale timer fired")
            } else {
                advanceQueue(state)
            }
        }

        Event.DismissCurrent -> {
            if (state.current == null) {
                Transition.Invalid("ToastQueue: dismissCurrent with no active toast")
            } else {
                advanceQueue(state)
            }
        }

        Event.ClearAll -> {
            if (state.current == null && state.queue.isEmpty()) {
                Transition.Move(state)
            } else {
                // Only HideCurrent is emitted, because queued items were never presented and need
                // no hiding.
                Transition.Move(
                    state.copy(current = null, queue = emptyList()),
                    listOf(Effect.HideCurrent),
                )
            }
        }
    }

    /**
     * Both callers check that current is non-null first. The oldest waiting toast is promoted and
     * scheduled with its own duration; with an empty queue, current is cleared and hidden.
     */
    private fun advanceQueue(state: State): Transition<State, Effect> {
        if (state.queue.isEmpty()) {
            return Transition.Move(state.copy(current = null), listOf(Effect.HideCurrent))
        }
        val next = state.queue.first()
        val remaining = state.queue.drop(1)
        return Transition.Move(
            state.copy(current = next, queue = remaining),
            listOf(Effect.Present(next), Effect.ScheduleDismiss(next.id, next.durationSeconds)),
        )
    }
}

/*
 * Tracks which reply entry is focused and whether the reply history is shown as a deck, as a list,
 * or under an active scrub, as a pure function from current state and event to a Transition.
 * Callers start from initial, then pass each event through transition and apply the returned state
 * and effects. The effects are instructions for the view layer and are never run here. An
 * out-of-range index yields Transition.Invalid with a message rather than being clamped. Only
 * SyncCount clamps, and it is the only event that moves without an effects list.
 */
package app.harp.enginecore

import app.harp.statekit.StateMachine
import app.harp.statekit.Transition

/**
 * Reply deck/list state machine.
 *
 * Rules enforced:
 * - Focus can only target an existing entry.
 * - Jump/Focus/Expand indices must be valid.
 * - Deck/list transitions must remain coherent.
 * - Count sync keeps focus index clamped to valid range.
 */
object ReplyHistoryDeckMachine : StateMachine<ReplyHistoryDeckMachine.State, ReplyHistoryDeckMachine.Event, ReplyHistoryDeckMachine.Effect> {
    /**
     * Every state carries the entry count and the focused position. Initial and SyncCount keep
     * focusedIndex inside 0..count-1, or at 0 when count is 0, and every other move checks the
     * index against that range first.
     */
    sealed interface State {
        val focusedIndex: Int
        val count: Int

        data class Deck(
            override val focusedIndex: Int,
            override val count: Int,
        ) : State

        data class ListMode(
            override val focusedIndex: Int,
            override val count: Int,
        ) : State

        data class Scrubbing(
            override val focusedIndex: Int,
            override val count: Int,
        ) : State

        val isList: Boolean get() = this is ListMode
        val isScrubbing: Boolean get() = this is Scrubbing
    }

    sealed interface Event {
        data class Focus(val index: Int) : Event
        data class JumpTo(val index: Int) : Event
        data class Scrub(val index: Int) : Event
        data class BeginScrub(val index: Int) : Event
        data object EndScrub : Event
        data object ToggleMode : Event
        data class Expand(val index: Int) : Event
        data class SyncCount(val newCount: Int) : Event
    }

    sealed interface Effect {
        data class ShowList(val focusedIndex: Int) : Effect
        data class ShowDeck(
            val focusedIndex: Int,
            val fromList: Boolean,
        ) : Effect
        data class ScrollDeck(
            val to: Int,
            val animated: Boolean,
        ) : Effect
        data object HapticSelection : Effect
    }

    /**
     * Always starts in Deck. For example, initial(7, 3) gives count 3 and focus 2, and initial(4,
     * -1) gives count 0 and focus 0.
     */
    fun initial(focusedIndex: Int, count: Int): State {
        val safeCount = count.coerceAtLeast(0)
        val safeFocus = if (safeCount > 0) focusedIndex.coerceIn(0, safeCount - 1) else 0
        return State.Deck(focusedIndex = safeFocus, count = safeCount)
    }

    /**
     * Dispatches first on the current state and then on the event, so the same event can move, be
     * ignored or be invalid depending on the mode.
     */
    override fun transition(state: State, event: Event): Transition<State, Effect> = when (state) {
        is State.Deck -> when (event) {
            Event.ToggleMode -> Transition.Move(
                State.ListMode(focusedIndex = state.focusedIndex, count = state.count),
                listOf(Effect.ShowList(state.focusedIndex)),
            )
            is Event.Focus -> when {
                // With count 0 the range 0 until 0 is empty, so every Focus is invalid on an empty
                // deck.
                event.index !in 0 until state.count -> Transition.Invalid("ReplyHistoryDeck: focus index out of bounds")
                // Refocusing the current entry produces no move, so no repeated haptic is emitted.
                event.index == state.focusedIndex -> Transition.Ignore
                else -> Transition.Move(
                    State.Deck(focusedIndex = event.index, count = state.count),
                    listOf(Effect.HapticSelection),
                )
            }
            is Event.JumpTo -> when {
                // Unlike Focus, a successful jump also asks the deck to scroll, with animation,
                // before the haptic.
                event.index !in 0 until state.count -> Transition.Invalid("ReplyHistoryDeck: jumpTo index out of bounds")
                event.index == state.focusedIndex -> Transition.Ignore
                else -> Transition.Move(
                    State.Deck(focusedIndex = event.index, count = state.count),
                    listOf(
                        Effect.ScrollDeck(to = event.index, animated = true),
                        Effect.HapticSelection,
                    ),
                )
            }
            is Event.BeginScrub -> when {
                event.index !in 0 until state.count -> Transition.Invalid("ReplyHistoryDeck: beginScrub index out of bounds")
                else -> Transition.Move(
                    State.Scrubbing(focusedIndex = event.index, count = state.count),
                    buildList {
                        // The scroll is skipped when the scrub starts on the already-focused
                        // entry, but the haptic is emitted in both cases.
                        if (event.index != state.focusedIndex) {
                            add(Effect.ScrollDeck(to = event.index, animated = true))
                        }
                        add(Effect.HapticSelection)
                    },
                )
            }
            is Event.Scrub -> Transition.Invalid("ReplyHistoryDeck: scrub requires scrubbing state")
            Event.EndScrub -> Transition.Invalid("ReplyHistoryDeck: endScrub requires scrubbing state")
            is Event.Expand -> Transition.Invalid("ReplyHistoryDeck: expand is only valid in list mode")
            is Event.SyncCount -> {
                // Clamps the focus to the new size. For example, focus 5 with newCount 3 becomes
                // focus 2, and newCount -2 gives count 0 and focus 0.
                val safeCount = event.newCount.coerceAtLeast(0)
                val safeFocus = if (safeCount > 0) state.focusedIndex.coerceIn(0, safeCount - 1) else 0
                Transition.Move(State.Deck(focusedIndex = safeFocus, count = safeCount))
            }
        }
        is State.Scrubbing -> when (event) {
            // Scrubbing must end through EndScrub or SyncCount before the mode can change. Focus
            // events are ignored here rather than rejected.
            Event.ToggleMode -> Transition.Invalid("ReplyHistoryDeck: toggleMode is invalid while scrubbing")
            is Event.Focus -> Transition.Ignore
            is Event.JumpTo -> Transition.Invalid("ReplyHistoryDeck: jumpTo is only valid in deck mode")
            is Event.BeginScrub -> Transition.Invalid("ReplyHistoryDeck: beginScrub is only valid in deck mode")
            is Event.Scrub -> when {
                // Each in-range step to a new entry scrolls and emits a haptic, while repeats of
                // the current index are ignored.
                event.index !in 0 until state.count -> Transition.Invalid("ReplyHistoryDeck: scrub index out of bounds")
                event.index == state.focusedIndex -> Transition.Ignore
                else -> Transition.Move(
                    State.Scrubbing(focusedIndex = event.index, count = state.count),
                    listOf(
                        Effect.ScrollDeck(to = event.index, animated = true),
                        Effect.HapticSelection,
                    ),
                )
            }
            // Returns to Deck and scrolls to the focused index even when it has not changed, with
            // no haptic.
            Event.EndScrub -> Transition.Move(
                State.Deck(focusedIndex = state.focusedIndex, count = state.count),
                listOf(Effect.ScrollDeck(to = state.focusedIndex, animated = true)),
            )
            is Event.Expand -> Transition.Invalid("ReplyHistoryDeck: expand is only valid in list mode")
            is Event.SyncCount -> {
                // A count change ends the scrub: the result is Deck with clamped focus and no
                // ScrollDeck effect.
                val safeCount = event.newCount.coerceAtLeast(0)
                val safeFocus = if (safeCount > 0) state.focusedIndex.coerceIn(0, safeCount - 1) else 0
                Transition.Move(State.Deck(focusedIndex = safeFocus, count = safeCount))
            }
        }
        is State.ListMode -> when (event) {
            // Leaving the list keeps the focus and flags ShowDeck as coming from the list.
            Event.ToggleMode -> Transition.Move(
                State.Deck(focusedIndex = state.focusedIndex, count = state.count),
                listOf(Effect.ShowDeck(state.focusedIndex, fromList = true)),
            )
            is Event.Focus -> Transition.Ignore
            is Event.JumpTo -> Transition.Invalid("ReplyHistoryDeck: jumpTo is only valid in deck mode")
            is Event.BeginScrub -> Transition.Invalid("ReplyHistoryDeck: beginScrub is only valid in deck mode")
            is Event.Scrub -> Transition.Invalid("ReplyHistoryDeck: scrub requires scrubbing state")
            Event.EndScrub -> Transition.Invalid("ReplyHistoryDeck: endScrub requires scrubbing state")
            is Event.Expand -> when {
                // Expanding leaves list mode straight for Deck focused on the chosen entry. This
                // happens even when that entry is already focused, because there is no Ignore case
                // here.
                event.index !in 0 until state.count -> Transition.Invalid("ReplyHistoryDeck: expand index out of bounds")
                else -> Transition.Move(
                    State.Deck(focusedIndex = event.index, count = state.count),
                    listOf(Effect.ShowDeck(event.index, fromList = true)),
                )
            }
            is Event.SyncCount -> {
                val safeCount = event.newCount.coerceAtLeast(0)
                val safeFocus = if (safeCount > 0) state.focusedIndex.coerceIn(0, safeCount - 1) else 0
                // Unlike the other two states, list mode stays in ListMode after a count sync.
                Transition.Move(State.ListMode(focusedIndex = safeFocus, count = safeCount))
            }
        }
    }
}

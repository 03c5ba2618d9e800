/*
 * Computes sidebar multi-select behaviour as a pure function from the current state and an event
 * to a Transition, with no stored fields. Each non-Browsing state carries the selected
 * conversation ids, and effects tell the caller what to do, such as pinning, deleting, asking for
 * confirmation, showing a picker or moving. The caller applies each returned state and effects,
 * and sends ConversationsChanged so ids of removed conversations drop out of the selection.
 */
package app.harp.enginecore

import app.harp.statekit.StateMachine
import app.harp.statekit.Transition

/**
 * サイドバーの選択 state machine。Browsing (通常表示) ⇄ Selecting (複数選択) ⇄
 * ConfirmingDelete / ChoosingProject を扱う。`Enter` で Selecting に入り、
 * `Exit` で Browsing に戻る。
 */
object SidebarSelectionMachine : StateMachine<SidebarSelectionMachine.State, SidebarSelectionMachine.Event, SidebarSelectionMachine.Effect> {

    /**
     * Every state except Browsing holds the id set that the next effect will act on, so cancelling
     * a dialog can return to Selecting with the same ids.
     */
    sealed interface State {
        data object Browsing : State
        data class Selecting(val ids: Set<String>) : State
        /** 移動先 project を選んでいる間の state。 */
        data class ChoosingProject(val ids: Set<String>) : State
        /** 削除の確認を待っている間の state。 */
        data class ConfirmingDelete(val ids: Set<String>) : State
    }

    sealed interface Event {
        data object Enter : Event
        data class Toggle(val id: String) : Event
        /**
         * `pinned` is the set of currently pinned ids; only whether every selected id is in it
         * matters.
         */
        data class PinTapped(val pinned: Set<String>) : Event
        data object DeleteTapped : Event
        data object DeleteConfirmed : Event
        data object DeleteCancelled : Event
        /** 移動先の選択を始める。 */
        data object MoveTapped : Event
        /** 移動先を確定する。`projectID` は null もありうる。 */
        data class ProjectChosen(val projectID: String?) : Event
        /** 選択を保ったまま移動先の選択をやめる。 */
        data object MoveCancelled : Event
        /**
         * `existing` lists the ids that still exist; the selection is cut down to those.
         */
        data class ConversationsChanged(val existing: Set<String>) : Event
        data object Exit : Event
    }

    sealed interface Effect {
        data class SetPinned(val ids: Set<String>, val pinned: Boolean) : Effect
        data class Delete(val ids: Set<String>) : Effect
        /** shell は `count` 件の削除について確認を求める。 */
        data class AskDeleteConfirmation(val count: Int) : Effect
        /** shell は現在の選択に対して移動先の picker を提示する。 */
        data object ChooseProject : Effect
        /** shell は `ids` を `projectID` へ移動する。 */
        data class Move(val ids: Set<String>, val projectID: String?) : Effect
    }

    /**
     * Rules are checked top to bottom and the first match returns; any pair no rule matches ends
     * in Invalid.
     */
    override fun transition(state: State, event: Event): Transition<State, Effect> {
        if (state == State.Browsing && event == Event.Enter) {
            return Transition.Move(State.Selecting(emptySet()))
        }
        // Enter while a selection is open is ignored, so the current selection is not reset to
        // empty.
        if ((state is State.Selecting || state is State.ConfirmingDelete || state is State.ChoosingProject) && event == Event.Enter) {
            return Transition.Ignore
        }
        if (state is State.Selecting && event is Event.Toggle) {
            // Toggling flips membership: with {a, b}, Toggle(b) gives {a} and Toggle(c) gives {a,
            // b, c}.
            val next = if (event.id in state.ids) state.ids - event.id else state.ids + event.id
            return Transition.Move(State.Selecting(next))
        }
        // Exit drops the ids without any effect, even while a confirmation or picker is showing.
        if ((state is State.Selecting || state is State.ConfirmingDelete || state is State.ChoosingProject) && event == Event.Exit) {
            return Transition.Move(State.Browsing)
        }
        if (state == State.Browsing && event == Event.Exit) {
            return Transition.Ignore
        }
        if (state is State.Selecting && event is Event.PinTapped) {
            if (state.ids.isEmpty()) return Transition.Ignore
            // With selection {a, b} and pinned {a}, not all are pinned, so both get pinned = true;
            // with selection {a} and pinned {a, b}, they get pinned = false.
            val allAlreadyPinned = state.ids.all { it in event.pinned }
            return Transition.Move(
                State.Browsing,
                listOf(Effect.SetPinned(state.ids, pinned = !allAlreadyPinned)),
            )
        }
        if (state is State.Selecting && event == Event.DeleteTapped) {
            // An empty selection asks for no confirmation and leaves the state unchanged.
            if (state.ids.isEmpty()) return Transition.Ignore
            return Transition.Move(
                State.ConfirmingDelete(state.ids),
                listOf(Effect.AskDeleteConfirmation(state.ids.size)),
            )
        }
        if (state is State.ConfirmingDelete && event == Event.DeleteConfirmed) {
            // Delete is emitted only from this confirming state, so nothing is deleted without the
            // confirmation step.
            return Transition.Move(State.Browsing, listOf(Effect.Delete(state.ids)))
        }
        if (state is State.ConfirmingDelete && event == Event.DeleteCancelled) {
            // Cancelling keeps the same ids selected.
            return Transition.Move(State.Selecting(state.ids))
        }
        if (state is State.Selecting && event == Event.MoveTapped) {
            // On an empty selection this returns Move to the unchanged state with no effects
            // instead of Ignore.
            if (state.ids.isEmpty()) return Transition.Move(state)
            return Transition.Move(
                State.ChoosingProject(state.ids),
                listOf(Effect.ChooseProject),
            )
        }
        // A null projectID is passed through unchanged into Move. If pruning emptied the set, the
        // picker closes with no effect.
        if (state is State.ChoosingProject && event is Event.ProjectChosen) {
            return Transition.Move(
                State.Browsing,
                if (state.ids.isEmpty()) emptyList() else listOf(Effect.Move(state.ids, event.projectID)),
            )
        }
        if (state is State.ChoosingProject && event == Event.MoveCancelled) {
            return Transition.Move(State.Selecting(state.ids))
        }
        if (state is State.Selecting && event is Event.ConversationsChanged) {
            // Example: selected {a, b} with existing {a, c} becomes {a}. An unchanged set is
            // ignored.
            val live = state.ids.intersect(event.existing)
            if (live == state.ids) return Transition.Ignore
            return Transition.Move(State.Selecting(live))
        }
        if (state is State.ConfirmingDelete && event is Event.ConversationsChanged) {
            val live = state.ids.intersect(event.existing)
            if (live == state.ids) return Transition.Ignore
            return Transition.Move(State.ConfirmingDelete(live))
        }
        if (state is State.ChoosingProject && event is Event.ConversationsChanged) {
            // Unlike Selecting and ConfirmingDelete, this returns Move even when nothing was
            // pruned.
            val live = state.ids.intersect(event.existing)
            // Keep the picker open, even when the live set becomes empty.
            return Transition.Move(State.ChoosingProject(live))
        }
        if (state == State.Browsing && event is Event.ConversationsChanged) {
            return Transition.Ignore
        }
        // 削除の確認中は選択イベント（Toggle / PinTapped / DeleteTapped）は
        // drop される。
        if (state is State.ConfirmingDelete && (event is Event.Toggle || event is Event.PinTapped || event == Event.DeleteTapped)) {
            return Transition.Ignore
        }
        // Examples that reach this line are Toggle in Browsing and DeleteConfirmed in Selecting;
        // the message names both the event and the state.
        return Transition.Invalid("SidebarSelection: $event in $state")
    }

    /**
     * 現在の選択集合。選択を持たない state (Browsing) に対して null。
     */
    fun selection(state: State): Set<String>? = when (state) {
        is State.Browsing -> null
        is State.Selecting -> state.ids
        is State.ConfirmingDelete -> state.ids
        is State.ChoosingProject -> state.ids
    }
}

/*
 * Reply history edit mode as a pure state machine. transition takes the current State and an Event
 * and returns a Transition that ignores the event, rejects it as Invalid, or moves to a new State
 * with a list of Effects for the caller to carry out. Editing holds the checked set of
 * ReplyHistoryListMachine.Selection values. ConfirmingDelete holds both the pending targets and
 * the selection to restore afterwards. The caller should send EntriesChanged whenever the
 * deletable entries change, so stored selections are trimmed to entries that still exist.
 */
package app.harp.enginecore

import app.harp.statekit.StateMachine
import app.harp.statekit.Transition

/**
 * Reply History 編輯/刪除流程機器。
 *
 * 本機器管「進入編輯模式 → 刪除確認 → 執行刪除」這條生命週期與副作用。
 * 狀態機「只發出效果、不自行碰 I/O」：AskDeleteConfirmation 要求確認，Delete 帶出要刪除的目標。
 *
 *   Idle ──Enter──▸ Editing(∅)  — 進入編輯模式
 *   Editing ──Toggle(item)──▸ Editing  — 勾選/取消勾選一則
 *   Editing ──ToggleSelectAll──▸ Editing — 全選/全取消
 *   Editing ──RequestDeleteSingle(item)──▸ ConfirmingDelete(目標=該則) — 單則刪除確認
 *   Editing ──RequestDeleteSelected──▸ ConfirmingDelete(目標=已選) — 批次刪除確認
 *   ConfirmingDelete ──ConfirmDelete──▸ Editing(已刪左集合) + Delete(目標)
 *   ConfirmingDelete ──CancelDelete──▸ Editing(原集合)
 *   任一編輯狀態 ──Exit──▸ Idle  — 退出編輯模式（清空選取）
 *
 * EntriesChanged(deletable) 把內容異動帶回不變式：清除已不存在的選取；可刪集合清空即退出；
 * 確認中的目標被刪光則回到編輯（無事可確認）。
 *
 * - 非預期事件 → Transition.Invalid，不靜默吞掉。
 * - Idle 下的 Exit/EntriesChanged、Editing 下的 Enter、確認中的 Enter/Toggle/ToggleSelectAll/RequestDelete* → Ignore。
 */
object ReplyHistoryEditMachine :
    StateMachine<ReplyHistoryEditMachine.State, ReplyHistoryEditMachine.Event, ReplyHistoryEditMachine.Effect> {

    /**
     * selected comes from returnToSelection while confirming, not from targets, so the checkboxes
     * keep showing the selection from before the request.
     */
    sealed interface State {
        /** 編輯流程某瞬間集合的衍生屬性（供 Store／繪製用）。 */
        val isEditing: Boolean
            get() = this != Idle

        /** 編輯 chrome 勾選框呈現的選取集合；Idle 為空。 */
        val selected: Set<ReplyHistoryListMachine.Selection>
            get() = when (this) {
                is Idle -> emptySet()
                is Editing -> selectedItems
                is ConfirmingDelete -> returnToSelection
            }

        data object Idle : State
        data class Editing(val selectedItems: Set<ReplyHistoryListMachine.Selection>) : State
        /**
         * targets and returnToSelection can differ. A single delete of an unchecked item gives
         * targets {x} and keeps the checked set in returnToSelection, so cancelling restores the
         * checks unchanged.
         */
        data class ConfirmingDelete(
            val targets: Set<ReplyHistoryListMachine.Selection>,
            val returnToSelection: Set<ReplyHistoryListMachine.Selection>,
        ) : State
    }

    sealed interface Event {
        data object Enter : Event
        data object Exit : Event
        data class Toggle(val item: ReplyHistoryListMachine.Selection) : Event
        data class ToggleSelectAll(val deletable: Set<ReplyHistoryListMachine.Selection>) : Event
        data class RequestDeleteSingle(val item: ReplyHistoryListMachine.Selection) : Event
        data object RequestDeleteSelected : Event
        data object ConfirmDelete : Event
        data object CancelDelete : Event
        data class EntriesChanged(val deletable: Set<ReplyHistoryListMachine.Selection>) : Event
    }

    /**
     * Delete is emitted only on ConfirmDelete. The next Editing selection is returnToSelection
     * minus targets: for example, return {a,b} with targets {a} leaves {b}.
     */
    sealed interface Effect {
        /**
         * count is the size of the targets set, so a single-item request always asks with count 1.
         */
        data class AskDeleteConfirmation(val count: Int) : Effect
        data class Delete(val targets: Set<ReplyHistoryListMachine.Selection>) : Effect
    }

    override fun transition(state: State, event: Event): Transition<State, Effect> = when (state) {
        is State.Idle -> when (event) {
            is Event.Enter -> Transition.Move(State.Editing(emptySet()))
            is Event.Exit -> Transition.Ignore // 陳舊：已在 Idle
            is Event.EntriesChanged -> Transition.Ignore
            is Event.Toggle,
            is Event.ToggleSelectAll,
            is Event.RequestDeleteSingle,
            is Event.RequestDeleteSelected,
            is Event.ConfirmDelete,
            is Event.CancelDelete -> Transition.Invalid("ReplyHistoryEdit: unexpected $event in $state")
        }

        is State.Editing -> when (event) {
            is Event.Enter -> Transition.Ignore
            is Event.Exit -> Transition.Move(State.Idle)
            is Event.Toggle -> {
                // Toggle flips membership without checking it against the deletable set; stale
                // items are removed later by EntriesChanged.
                val next = if (event.item in state.selectedItems) {
                    state.selectedItems - event.item
                } else {
                    state.selectedItems + event.item
                }
                Transition.Move(State.Editing(next))
            }
            is Event.ToggleSelectAll -> when {
                event.deletable.isEmpty() -> Transition.Ignore
                // When the selection already covers every deletable item, even with extras,
                // ToggleSelectAll clears it. Otherwise it replaces the selection with exactly the
                // deletable set. For example, {a} with deletable {a,b} becomes {a,b}, and a second
                // toggle gives ∅.
                state.selectedItems.containsAll(event.deletable) ->
                    Transition.Move(State.Editing(emptySet()))

                else -> Transition.Move(State.Editing(event.deletable))
            }
            is Event.RequestDeleteSingle -> {
                // The item does not need to be checked; the current checked set is kept aside in
                // returnToSelection.
                val targets = setOf(event.item)
                Transition.Move(
                    State.ConfirmingDelete(targets = targets, returnToSelection = state.selectedItems),
                    listOf(Effect.AskDeleteConfirmation(targets.size)),
                )
            }
            is Event.RequestDeleteSelected -> when {
                // With nothing checked there is nothing to confirm, so no AskDeleteConfirmation
                // effect is emitted.
                state.selectedItems.isEmpty() -> Transition.Ignore
                else -> Transition.Move(
                    State.ConfirmingDelete(
                        targets = state.selectedItems,
                        returnToSelection = state.selectedItems,
                    ),
                    listOf(Effect.AskDeleteConfirmation(state.selectedItems.size)),
                )
            }
            is Event.EntriesChanged -> when {
                event.deletable.isEmpty() -> Transition.Move(State.Idle) // 歷史清空 → 無物可編輯
                else -> {
                    // Selected {a,b} with deletable {b,c} gives {b}. Equal sets return Ignore, so
                    // an unchanged selection produces no redundant move.
                    val next = state.selectedItems.intersect(event.deletable)
                    if (next == state.selectedItems) Transition.Ignore else Transition.Move(State.Editing(next))
                }
            }
            is Event.ConfirmDelete,
            is Event.CancelDelete -> Transition.Invalid("ReplyHistoryEdit: unexpected $event in $state")
        }

        is State.ConfirmingDelete -> when (event) {
            is Event.Enter,
            is Event.Toggle,
            is Event.ToggleSelectAll,
            is Event.RequestDeleteSingle,
            is Event.RequestDeleteSelected -> Transition.Ignore // 確認中忽略重複請求
            is Event.Exit -> Transition.Move(State.Idle) // 退出時不保留確認中狀態
            is Event.ConfirmDelete -> Transition.Move(
                State.Editing(state.returnToSelection - state.targets),
                listOf(Effect.Delete(state.targets)),
            )
            is Event.CancelDelete -> Transition.Move(State.Editing(state.returnToSelection))
            is Event.EntriesChanged -> when {
                event.deletable.isEmpty() -> Transition.Move(State.Idle)
                else -> {
                    // Targets and the return selection are trimmed separately. Targets {a} and
                    // return {a,b} with deletable {b} leave no targets, so the machine returns to
                    // Editing({b}) and nothing is left to confirm.
                    val nextTargets = state.targets.intersect(event.deletable)
                    val nextReturn = state.returnToSelection.intersect(event.deletable)
                    when {
                        nextTargets.isEmpty() -> Transition.Move(State.Editing(nextReturn))
                        // Ignore is used only when neither set lost any member. A partial loss
                        // stays in ConfirmingDelete with smaller sets, and no new
                        // AskDeleteConfirmation is emitted for the reduced count.
                        nextTargets == state.targets && nextReturn == state.returnToSelection -> Transition.Ignore
                        else -> Transition.Move(State.ConfirmingDelete(nextTargets, nextReturn))
                    }
                }
            }
        }
    }
}

/*
 * Turns settings-screen events into a new State plus effects that an outside runner must carry
 * out, covering the balance card and at most one archive import or export at a time. Start
 * rebuilds the whole State and, when given a key, asks for a balance fetch whose outcome returns
 * as BalanceLoaded or BalanceFailed. A pick leaves Idle and emits the work effect; the matching
 * completion or OperationFailed returns to Idle. While an operation runs, Start, Refresh and new
 * picks are ignored, and completions with no matching operation are reported as invalid.
 */
package app.harp.enginecore.settings

import app.harp.statekit.StateMachine
import app.harp.statekit.Transition

/**
 * Pure model of the Settings screen's side concerns: the balance card and the
 * archive import and export operations.
 */
object SettingsMachine :
    StateMachine<SettingsMachine.State, SettingsMachine.Event, SettingsMachine.Effect> {

    /**
     * Idle is the only operation in which Start, Refresh, ArchivePicked and ExportPicked are
     * accepted.
     */
    sealed interface Operation {
        data object Idle : Operation

        data object ImportingArchive : Operation

        data object ExportingArchive : Operation
    }

    /**
     * Balance card state, tracked separately from [Operation].
     */
    sealed interface Balance {
        data object Unloaded : Balance

        data object Loading : Balance

        data class Loaded(val text: String) : Balance

        data object Failed : Balance
    }

    /**
     * revision grows by one per accepted Refresh or IndependentSendButtonSaved, and Start sets it
     * back to 0.
     */
    data class State(
        val balance: Balance,
        val operation: Operation = Operation.Idle,
        val revision: Int = 0,
    )

    sealed interface Event {
        /**
         * Logging an event shows "Start(***)" when a key is present and "Start(none)" when it is
         * null, so the key text is not rendered.
         */
        data class Start(val apiKey: String?) : Event {
            override fun toString(): String = when (apiKey) {
                null -> "Start(none)"
                else -> "Start(***)"
            }
        }

        data class BalanceLoaded(val text: String) : Event

        data object BalanceFailed : Event

        data object Refresh : Event

        data class SetUseIndependentSendButton(val enabled: Boolean) : Event

        data object IndependentSendButtonSaved : Event

        data class ArchivePicked(val uri: String) : Event

        data class ArchiveImported(val count: Int) : Event

        data object ExportPicked : Event

        data class ArchiveExported(val path: String) : Event

        data class OperationFailed(val message: String) : Event
    }

    sealed interface Effect {
        data class FetchBalance(val apiKey: String) : Effect {
            // The key itself is never rendered.
            override fun toString(): String = "FetchBalance(***)"
        }

        data class PersistUseIndependentSendButton(val enabled: Boolean) : Effect

        data class ShowError(val message: String) : Effect

        data class RunArchiveImport(val uri: String) : Effect

        data class ShowArchiveDone(val count: Int) : Effect

        data object RunArchiveExport : Effect

        data class ShareArchive(val path: String) : Effect
    }

    val initialState: State = State(balance = Balance.Unloaded)

    override fun transition(state: State, event: Event): Transition<State, Effect> =
        when (event) {
            is Event.Start -> start(state, event.apiKey)

            is Event.BalanceLoaded ->
                Transition.Move(state.copy(balance = Balance.Loaded(event.text)))

            // Balance results are applied whatever the current operation or balance is, including
            // when no fetch is pending.
            Event.BalanceFailed ->
                Transition.Move(state.copy(balance = Balance.Failed))

            // For example, revision 3 while Idle becomes 4, but during an import the event is
            // ignored and it stays 3.
            Event.Refresh ->
                if (state.operation == Operation.Idle) {
                    Transition.Move(state.copy(revision = state.revision + 1))
                } else {
                    Transition.Ignore
                }

            is Event.SetUseIndependentSendButton ->
                Transition.Move(state, listOf(Effect.PersistUseIndependentSendButton(event.enabled)))

            // Unlike Refresh, this bumps revision even while an archive operation is running.
            Event.IndependentSendButtonSaved ->
                Transition.Move(state.copy(revision = state.revision + 1))

            is Event.ArchivePicked -> if (state.operation == Operation.Idle) {
                // Entering ImportingArchive before the import runs makes later picks, Start and
                // Refresh ignored until ArchiveImported or OperationFailed arrives.
                Transition.Move(
                    state.copy(operation = Operation.ImportingArchive),
                    listOf(Effect.RunArchiveImport(event.uri)),
                )
            } else {
                Transition.Ignore
            }

            is Event.ArchiveImported -> if (state.operation == Operation.ImportingArchive) {
                Transition.Move(
                    state.copy(operation = Operation.Idle),
                    listOf(Effect.ShowArchiveDone(event.count)),
                )
            } else {
                // A completion with no matching operation, such as ArchiveImported during an
                // export, is reported as Invalid rather than ignored.
                Transition.Invalid("archive imported outside import")
            }

            // Export mirrors import: the path comes back in ArchiveExported and is passed on to
            // ShareArchive.
            Event.ExportPicked -> if (state.operation == Operation.Idle) {
                Transition.Move(
                    state.copy(operation = Operation.ExportingArchive),
                    listOf(Effect.RunArchiveExport),
                )
            } else {
                Transition.Ignore
            }

            is Event.ArchiveExported -> if (state.operation == Operation.ExportingArchive) {
                Transition.Move(
                    state.copy(operation = Operation.Idle),
                    listOf(Effect.ShareArchive(event.path)),
                )
            } else {
                Transition.Invalid("archive exported outside export")
            }

            is Event.OperationFailed -> when (state.operation) {
                // Either running operation fails the same way, returning to Idle and showing the
                // message.
                Operation.ImportingArchive,
                Operation.ExportingArchive,
                -> Transition.Move(
                    state.copy(operation = Operation.Idle),
                    listOf(Effect.ShowError(event.message)),
                )

                // With nothing running, a failure has nothing to end, so it is reported as
                // Invalid.
                Operation.Idle -> Transition.Invalid("operation failed while idle")
            }
        }

    /**
     * Because a fresh State is built rather than copied, the old balance and revision are dropped.
     * For example, revision 5 with a Loaded balance becomes revision 0 and Loading, with one
     * FetchBalance. This reset is skipped while an archive job runs.
     */
    private fun start(state: State, apiKey: String?): Transition<State, Effect> =
        if (state.operation != Operation.Idle) {
            Transition.Ignore
        } else if (apiKey == null) {
            // No key: restart unloaded, dropping any previously loaded balance.
            Transition.Move(State(balance = Balance.Unloaded))
        } else {
            Transition.Move(
                State(balance = Balance.Loading),
                listOf(Effect.FetchBalance(apiKey)),
            )
        }
}

package app.harp.importing

import app.harp.statekit.StateMachine
import app.harp.statekit.Transition

/**
 * The Import-page interaction machine. It owns the page's presence and its two interactions
 * (the nested share import and the archive import) but performs no I/O: every transition returns
 * declarative [Effect]s for the caller to run, and the results come back as events.
 *
 * - Presence: [State.Open] is the whole page; [State.Closed] is absorbing. [Event.Close] releases
 *   and dismisses, [Event.Dismissed] only releases. Events arriving after close are `Ignore`d,
 *   except share events that the nested machine cannot have produced, which are `Invalid`.
 * - Share: [Event.Share] is forwarded to [ShareImportMachine]; its effects are wrapped in
 *   [Effect.ShareEffect], reaching its `Done` state adds [Effect.Completed], and reaching its
 *   `Closed` state closes the page with an extra [Effect.Release]. Any share move clears a
 *   failed archive back to [Archive.Idle].
 * - Archive: an import starts only from `Idle` or `Failed`; results are accepted only while
 *   `Importing` and are `Invalid` otherwise. All archive events are `Ignore`d once the share
 *   interaction is `Done`. [Event.DismissArchiveResult] clears a `Done` or `Failed` result.
 */
object ImportPageMachine : StateMachine<ImportPageMachine.State, ImportPageMachine.Event, ImportPageMachine.Effect> {

    val initialState: State = State.Open()

    sealed interface State {
        data class Open(
            val share: ShareImportMachine.State = ShareImportMachine.State.Idle,
            val archive: Archive = Archive.Idle,
        ) : State
        data object Closed : State
    }

    sealed interface Archive {
        data object Idle : Archive
        data object Importing : Archive
        data class Done(val count: Int) : Archive
        data class Failed(val message: String) : Archive
    }

    sealed interface Event {
        data object Close : Event
        data object Dismissed : Event
        data class Share(val event: ShareImportMachine.Event) : Event
        data class ArchivePicked(val uri: String) : Event
        data class ArchiveImported(val count: Int) : Event
        data class ArchiveFailed(val message: String) : Event
        data object DismissArchiveResult : Event
    }

    sealed interface Effect {
        data object Release : Effect
        data object Dismiss : Effect
        data class Completed(val conversationID: String) : Effect
        data class RunArchiveImport(val uri: String) : Effect
        data class ShowArchiveDone(val count: Int) : Effect
        data class ShareEffect(val effect: ShareImportMachine.Effect) : Effect
    }

    override fun transition(state: State, event: Event): Transition<State, Effect> =
        when (state) {
            State.Closed -> when (event) {
                Event.Close,
                Event.Dismissed,
                is Event.ArchivePicked,
                is Event.ArchiveImported,
                is Event.ArchiveFailed,
                Event.DismissArchiveResult -> Transition.Ignore

                is Event.Share -> when (event.event) {
                    // Late results and close notices from the nested machine are dropped quietly;
                    // any other share event after the page closed is rejected as Invalid.
                    ShareImportMachine.Event.Close,
                    ShareImportMachine.Event.Dismissed,
                    is ShareImportMachine.Event.Fetched,
                    is ShareImportMachine.Event.WebExtracted,
                    is ShareImportMachine.Event.Committed,
                    is ShareImportMachine.Event.CommitFailed -> Transition.Ignore

                    else -> Transition.Invalid("closed import")
                }
            }

            is State.Open -> when (event) {
                // Release comes before Dismiss.
                Event.Close -> Transition.Move(
                    State.Closed,
                    listOf(Effect.Release, Effect.Dismiss),
                )

                Event.Dismissed -> Transition.Move(
                    State.Closed,
                    listOf(Effect.Release),
                )

                is Event.Share -> when (val r = ShareImportMachine.transition(state.share, event.event)) {
                    is Transition.Move -> {
                        // Order is the wrapped share effects, then Completed. For example, effects
                        // [a, b] moving to Done(id) give [ShareEffect(a), ShareEffect(b),
                        // Completed(id)].
                        val effects = buildList {
                            r.effects.forEach { add(Effect.ShareEffect(it)) }
                            if (r.state is ShareImportMachine.State.Done) {
                                add(Effect.Completed(r.state.conversationID))
                            }
                        }
                        // any share move clears a failed archive result
                        val archive = if (state.archive is Archive.Failed) Archive.Idle else state.archive
                        // A nested move to Closed closes the whole page and drops the archive
                        // state. Release goes first, so [a, b] becomes [Release, ShareEffect(a),
                        // ShareEffect(b)].
                        Transition.Move(
                            if (r.state == ShareImportMachine.State.Closed) State.Closed
                            else state.copy(share = r.state, archive = archive),
                            if (r.state == ShareImportMachine.State.Closed)
                                listOf(Effect.Release, *effects.toTypedArray())
                            else effects,
                        )
                    }
                    // Ignore and Invalid pass through unchanged, with the nested reason kept, so
                    // the archive state stays as it was.
                    Transition.Ignore -> Transition.Ignore
                    is Transition.Invalid -> Transition.Invalid(r.reason)
                }

                is Event.ArchivePicked -> when {
                    // This check comes before the archive checks, so once sharing is Done even a
                    // pick is ignored.
                    state.share is ShareImportMachine.State.Done -> Transition.Ignore
                    // A second pick while Importing or while a Done result is shown is ignored. A
                    // Failed result can be retried directly.
                    state.archive != Archive.Idle && state.archive !is Archive.Failed ->
                        Transition.Ignore
                    else -> Transition.Move(
                        state.copy(archive = Archive.Importing),
                        listOf(Effect.RunArchiveImport(event.uri)),
                    )
                }

                is Event.ArchiveImported -> when {
                    // This precedes the Importing check, so a result that arrives after sharing
                    // finished is ignored rather than recorded or rejected.
                    state.share is ShareImportMachine.State.Done -> Transition.Ignore
                    state.archive != Archive.Importing ->
                        Transition.Invalid("archive result outside import")
                    else -> Transition.Move(
                        state.copy(archive = Archive.Done(event.count)),
                        listOf(Effect.ShowArchiveDone(event.count)),
                    )
                }

                is Event.ArchiveFailed -> when {
                    state.share is ShareImportMachine.State.Done -> Transition.Ignore
                    // Unlike a success, a failure emits no effect. The message stays in state
                    // until it is dismissed, a new pick starts, or any share move clears it.
                    state.archive != Archive.Importing ->
                        Transition.Invalid("archive failure outside import")
                    else -> Transition.Move(
                        state.copy(archive = Archive.Failed(event.message)),
                    )
                }

                // There is nothing to clear while Idle or still Importing, so dismissing then is
                // Invalid.
                Event.DismissArchiveResult -> when (state.archive) {
                    is Archive.Done,
                    is Archive.Failed -> Transition.Move(state.copy(archive = Archive.Idle))
                    Archive.Idle,
                    Archive.Importing -> Transition.Invalid("dismiss without archive result")
                }
            }
        }
}

/*
 * A pure state machine for a single share-link import: transition maps the current state and an
 * incoming event to a Move (new state plus optional effect requests), an Ignore, or an Invalid
 * with a reason. Effects such as Fetch, LoadInWebView and Commit are only emitted here, and their
 * outcomes come back as Fetched, WebExtracted, Committed or CommitFailed events. Close, Dismissed,
 * Reset and Submit are settled before the per-state dispatch. Failed keeps the share id when one
 * was parsed, so the web fallback stays possible after a failure.
 */
package app.harp.importing

import app.harp.domain.ConversationOrigin
import app.harp.statekit.StateMachine
import app.harp.statekit.Transition

/// Drives one share-link import: validate the pasted text, fetch the shared page,
/// present a preview, and — only after explicit confirmation — commit.
object ShareImportMachine : StateMachine<ShareImportMachine.State, ShareImportMachine.Event, ShareImportMachine.Effect> {

    sealed interface State {
        data object Idle : State
        data class Fetching(val shareID: String) : State
        data class FallbackWeb(val shareID: String) : State
        data class Preview(val preview: SharePreview) : State
        data class Committing(val preview: SharePreview) : State
        data class Done(val conversationID: String) : State
        /**
         * shareID is null when the pasted text yielded no id, or when a commit failed and the
         * preview's origin gives none; either way UseWebFallback is then rejected.
         */
        data class Failed(val error: ImportError, val shareID: String?) : State
        data object Closed : State
    }

    sealed interface Event {
        /** User pasted a link; starts the fetch, or fails on an invalid link. */
        data class Submit(val text: String) : Event
        data class Fetched(val result: ImportResult) : Event
        data object Confirm : Event
        data class Committed(val conversationID: String) : Event
        data class CommitFailed(val message: String) : Event
        data object UseWebFallback : Event
        data class WebExtracted(val result: ImportResult) : Event
        data object Reset : Event
        data object Close : Event
        data object Dismissed : Event
    }

    /**
     * Fetching, FallbackWeb and Committing wait for the events that answer Fetch, LoadInWebView
     * and Commit respectively.
     */
    sealed interface Effect {
        data class Fetch(val shareID: String) : Effect
        data class LoadInWebView(val shareID: String) : Effect
        data class Commit(val preview: SharePreview) : Effect
        data object Dismiss : Effect
    }

    override fun transition(state: State, event: Event): Transition<State, Effect> {
        // Checked first so a repeated Close or Dismissed never emits Dismiss twice, and results of
        // still-running effects arriving after closing are dropped quietly instead of reported.
        if (state is State.Closed) {
            return when (event) {
                is Event.Close, is Event.Dismissed,
                is Event.Fetched, is Event.WebExtracted,
                is Event.Committed, is Event.CommitFailed -> Transition.Ignore
                else -> Transition.Invalid("closed import")
            }
        }

        when (event) {
            // Accepted from every non-closed state, even mid-fetch or mid-commit; only Close asks
            // for a Dismiss effect, Dismissed moves without one.
            Event.Close -> return Transition.Move(State.Closed, listOf(Effect.Dismiss))
            Event.Dismissed -> return Transition.Move(State.Closed)
            // Works from any non-closed state, including Done; a result from an effect still in
            // flight then reaches Idle and is Invalid.
            Event.Reset -> return Transition.Move(State.Idle)
            is Event.Submit -> return when (state) {
                is State.Idle, is State.Failed, is State.Preview -> submit(event.text)
                // Ignore resubmits while busy; invalid once the import is finished.
                is State.Fetching, is State.Committing, is State.FallbackWeb -> Transition.Ignore
                is State.Done -> Transition.Invalid("unexpected event")
                is State.Closed -> Transition.Invalid("closed import")
            }
            else -> Unit
        }

        // Events arriving here are never Close, Dismissed, Reset or Submit; Idle and Done accept
        // none of the rest.
        return when (state) {
            is State.Idle, is State.Done -> Transition.Invalid("unexpected event")
            is State.Closed -> Transition.Invalid("closed import")

            is State.Fetching -> when (event) {
                is Event.Fetched -> when (val r = event.result) {
                    is ImportResult.Success -> Transition.Move(
                        State.Preview(SharePreview(r.conversation)),
                    )
                    is ImportResult.Failure -> Transition.Move(
                        // Carry the shareID so a later "Use web fallback" can use it
                        // even though the fetch failed.
                        State.Failed(r.error, state.shareID),
                    )
                }
                else -> Transition.Invalid("unexpected event")
            }

            is State.FallbackWeb -> when (event) {
                is Event.WebExtracted -> when (val r = event.result) {
                    is ImportResult.Success -> Transition.Move(
                        State.Preview(SharePreview(r.conversation)),
                    )
                    is ImportResult.Failure -> Transition.Move(
                        // Keep the shareID through a retry cycle so the web
                        // fallback stays reachable.
                        State.Failed(r.error, state.shareID),
                    )
                }
                else -> Transition.Invalid("unexpected event")
            }

            is State.Preview -> when (event) {
                // The only transition that emits Commit, so nothing is committed without an
                // explicit Confirm while previewing.
                Event.Confirm -> Transition.Move(
                    State.Committing(state.preview),
                    listOf(Effect.Commit(state.preview)),
                )
                else -> Transition.Invalid("unexpected event")
            }

            is State.Committing -> when (event) {
                is Event.Committed -> Transition.Move(State.Done(event.conversationID))
                is Event.CommitFailed -> Transition.Move(
                    State.Failed(ImportError.UnexpectedFormat(event.message), shareIdOf(state.preview)),
                )
                else -> Transition.Invalid("unexpected event")
            }

            is State.Failed -> when (event) {
                // A Failed from an invalid link has no shareID, so the fallback is Invalid rather
                // than loading a page.
                Event.UseWebFallback -> state.shareID?.let { id ->
                    Transition.Move(State.FallbackWeb(id), listOf(Effect.LoadInWebView(id)))
                } ?: Transition.Invalid("unexpected event")
                else -> Transition.Invalid("unexpected event")
            }
        }
    }

    /**
     * For example, text with no recognisable share id gives Failed(InvalidLink, null) and no
     * effect; otherwise Fetching(id) plus a Fetch(id) request.
     */
    private fun submit(text: String): Transition<State, Effect> =
        when (val shareID = ShareLink.shareId(text)) {
            null ->
                Transition.Move(State.Failed(ImportError.InvalidLink, shareID = null))
            else ->
                Transition.Move(
                    State.Fetching(shareID),
                    listOf(Effect.Fetch(shareID)),
                )
        }

    /**
     * Recovers the id for a failed commit by re-parsing the url of a SharedLink origin; any other
     * origin yields null, which disables the web fallback.
     */
    private fun shareIdOf(preview: SharePreview): String? {
        val origin = preview.imported.conversation.origin
        return (origin as? ConversationOrigin.SharedLink)?.let { ShareLink.shareId(it.url) }
    }
}

/*
 * Drives an account screen as a pure state machine: transition maps the current state and an
 * incoming event to the next state plus, where needed, an effect the caller must carry out and
 * answer with a matching event. Loading runs as a fixed chain (profile, balance, products, ledger,
 * devices), and each loading state carries what has arrived so far until Ready holds a full
 * Details. From Ready, and from a Failed state that kept its Details, one shared handler starts
 * sync, device revocation, sign-out or deletion. Any Failure whose issue is SESSION_ENDED ends in
 * Closed, which accepts no further events.
 */
package app.harp.enginecore.account

import app.harp.statekit.StateMachine
import app.harp.statekit.Transition

object AccountDetailMachine : StateMachine<AccountDetailMachine.State, AccountDetailMachine.Event, AccountDetailMachine.Effect> {

    /**
     * Complete snapshot built only once devices arrive; every post-load state carries it, so a
     * failure or cancel can return without refetching.
     */
    data class Details(
        val profile: AccountProfile,
        val products: List<Product>,
        val ledger: List<LedgerEntry>,
        val devices: List<Device>,
    )

    sealed interface State {
        data object Idle : State
        data object LoadingProfile : State
        /**
         * Holds the profile so the BalanceLoaded string can be copied into its balanceMicro; later
         * states carry that updated copy.
         */
        data class LoadingBalance(val profile: AccountProfile) : State
        data class LoadingProducts(val profile: AccountProfile) : State
        data class LoadingLedger(val profile: AccountProfile, val products: List<Product>) : State
        data class LoadingDevices(val profile: AccountProfile, val products: List<Product>, val ledger: List<LedgerEntry>) : State
        data class Ready(val details: Details) : State
        data class Syncing(val details: Details) : State
        data class RevokingDevice(val details: Details, val id: String) : State
        data class SigningOut(val details: Details) : State
        data class ConfirmingDeletion(val details: Details) : State
        data class DeletingAccount(val details: Details) : State
        /**
         * details is null when the failure came from the initial load chain, because those
         * branches call failure without details; then only Load is accepted.
         */
        data class Failed(val details: Details?, val issue: AccountIssue) : State
        data object Closed : State
    }

    sealed interface Event {
        data object Load : Event
        data class ProfileLoaded(val profile: AccountProfile) : Event
        data class BalanceLoaded(val micro: String) : Event
        data class ProductsLoaded(val products: List<Product>) : Event
        data class LedgerLoaded(val ledger: List<LedgerEntry>) : Event
        data class DevicesLoaded(val devices: List<Device>) : Event
        data object Sync : Event
        data object Synced : Event
        data class Revoke(val id: String) : Event
        data object Revoked : Event
        data object SignOut : Event
        data object Delete : Event
        data object ConfirmDelete : Event
        data object CancelDelete : Event
        data object Finished : Event
        data class Failure(val issue: AccountIssue) : Event
    }

    sealed interface Effect {
        data object LoadProfile : Effect
        data object LoadBalance : Effect
        data object LoadProducts : Effect
        data object LoadLedger : Effect
        data object LoadDevices : Effect
        data object Sync : Effect
        data class Revoke(val id: String) : Effect
        data object SignOut : Effect
        data object Delete : Effect
        data object ConfirmDeletion : Effect
    }

    /**
     * Any event a state does not list falls to invalid(), e.g. ProfileLoaded arriving in Ready.
     */
    override fun transition(state: State, event: Event): Transition<State, Effect> = when (state) {
        State.Idle -> if (event == Event.Load) load() else invalid()
        State.LoadingProfile -> when (event) {
            is Event.ProfileLoaded -> move(State.LoadingBalance(event.profile), Effect.LoadBalance)
            is Event.Failure -> failure(event)
            else -> invalid()
        }
        is State.LoadingBalance -> when (event) {
            is Event.BalanceLoaded -> move(State.LoadingProducts(state.profile.copy(balanceMicro = event.micro)), Effect.LoadProducts)
            is Event.Failure -> failure(event)
            else -> invalid()
        }
        is State.LoadingProducts -> when (event) {
            is Event.ProductsLoaded -> move(State.LoadingLedger(state.profile, event.products), Effect.LoadLedger)
            is Event.Failure -> failure(event)
            else -> invalid()
        }
        is State.LoadingLedger -> when (event) {
            is Event.LedgerLoaded -> move(State.LoadingDevices(state.profile, state.products, event.ledger), Effect.LoadDevices)
            is Event.Failure -> failure(event)
            else -> invalid()
        }
        is State.LoadingDevices -> when (event) {
            is Event.DevicesLoaded -> move(
                State.Ready(Details(state.profile, state.products, state.ledger, event.devices)),
            )
            is Event.Failure -> failure(event)
            else -> invalid()
        }
        is State.Ready -> action(state.details, event)
        is State.Syncing -> when (event) {
            // A finished sync restarts the whole chain from the profile, discarding the held
            // Details rather than patching them.
            Event.Synced -> load()
            is Event.Failure -> failure(event, state.details)
            else -> invalid()
        }
        is State.RevokingDevice -> when (event) {
            // After a revoke only devices are refetched; profile, products and ledger are reused
            // from the held Details.
            Event.Revoked -> move(
                State.LoadingDevices(state.details.profile, state.details.products, state.details.ledger),
                Effect.LoadDevices,
            )
            is Event.Failure -> failure(event, state.details)
            else -> invalid()
        }
        is State.SigningOut -> finish(state.details, event)
        is State.ConfirmingDeletion -> when (event) {
            Event.ConfirmDelete -> move(State.DeletingAccount(state.details), Effect.Delete)
            // Cancelling returns to Ready with no effect and the same Details.
            Event.CancelDelete -> move(State.Ready(state.details))
            else -> invalid()
        }
        is State.DeletingAccount -> finish(state.details, event)
        is State.Failed -> when {
            // Load is checked first so retrying works even without details: Failed(null, issue)
            // plus Sync is invalid, while Failed(details, issue) plus Sync moves to Syncing.
            event == Event.Load -> load()
            state.details != null -> action(state.details, event)
            else -> invalid()
        }
        // Terminal: every event is rejected.
        State.Closed -> invalid()
    }

    /**
     * Shared by Ready and a Failed state holding Details, so the same actions stay available after
     * a recoverable failure.
     */
    private fun action(details: Details, event: Event): Transition<State, Effect> = when (event) {
        Event.Load -> load()
        Event.Sync -> move(State.Syncing(details), Effect.Sync)
        // Only a known device that is still active can be revoked.
        is Event.Revoke -> if (details.devices.any { it.id == event.id && it.status == DeviceStatus.ACTIVE }) {
            // e.g. with devices [a CURRENT, b ACTIVE], Revoke("b") moves here, while Revoke("a")
            // or an unknown id is invalid.
            move(State.RevokingDevice(details, event.id), Effect.Revoke(event.id))
        } else invalid()
        Event.SignOut -> move(State.SigningOut(details), Effect.SignOut)
        // Delete only asks for confirmation; the Delete effect is emitted only after
        // ConfirmDelete.
        Event.Delete -> move(State.ConfirmingDeletion(details), Effect.ConfirmDeletion)
        else -> invalid()
    }

    /**
     * Used by SigningOut and DeletingAccount: Finished closes, while a failure keeps the Details
     * so Failed can still offer actions.
     */
    private fun finish(details: Details, event: Event): Transition<State, Effect> = when (event) {
        Event.Finished -> move(State.Closed)
        is Event.Failure -> failure(event, details)
        else -> invalid()
    }

    /**
     * Every reload, from Idle, Ready, Failed or a finished sync, starts at the profile step.
     */
    private fun load(): Transition<State, Effect> = move(State.LoadingProfile, Effect.LoadProfile)

    /**
     * SESSION_ENDED ends in Closed from any state; other issues go to Failed, keeping details only
     * when the caller passes them.
     */
    private fun failure(event: Event.Failure, details: Details? = null): Transition<State, Effect> = if (event.issue == AccountIssue.SESSION_ENDED) {
        move(State.Closed)
    } else {
        move(State.Failed(details, event.issue))
    }

    /**
     * Amounts stay strings here; nothing in this machine parses or sums them.
     */
    data class Product(val id: String, val creditMicro: String)
    data class LedgerEntry(val kind: String, val amountMicro: String, val createdAt: String, val model: String?)
    enum class DeviceStatus { CURRENT, ACTIVE, REVOKED }
    data class Device(val id: String, val name: String, val status: DeviceStatus)
}

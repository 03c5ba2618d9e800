/*
 * Shows the signed-in account dashboard as a dialog card, driven by a Store that is built in
 * onViewCreated with AccountDetailMachine. Each State is drawn by render, which rebuilds the card
 * from scratch, and each button tap sends an Event back to the store. Effects from the store
 * arrive in run. A ConfirmDeletion effect opens a confirmation dialog. Every other effect launches
 * a view-scoped coroutine that calls the account service or engine and sends the matching result
 * Event, or a Failure when a HarpAccountException is thrown. onDestroyView closes any open
 * confirmation dialog.
 */
package app.harp.account

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.lifecycle.lifecycleScope
import app.harp.android.R
import app.harp.designsystem.HarpButtonKind
import app.harp.designsystem.Tokens
import app.harp.engine.ChatEngine
import app.harp.engine.account.HarpAccountException
import app.harp.enginecore.account.AccountDetailMachine
import app.harp.enginecore.account.AccountDetailMachine.Details
import app.harp.enginecore.account.AccountDetailMachine.Device
import app.harp.enginecore.account.AccountDetailMachine.DeviceStatus
import app.harp.enginecore.account.AccountDetailMachine.Effect
import app.harp.enginecore.account.AccountDetailMachine.Event
import app.harp.enginecore.account.AccountDetailMachine.LedgerEntry
import app.harp.enginecore.account.AccountDetailMachine.Product
import app.harp.enginecore.account.AccountDetailMachine.State
import app.harp.enginecore.account.HarpBillingFormat
import app.harp.harpApplication
import app.harp.settings.grouped.HarpAlertDialog
import app.harp.statekit.Store
import kotlinx.coroutines.launch

/** The signed-in dashboard. Renderer and executor only; [AccountDetailMachine] owns behavior. */
class AccountDetailFragment : AccountDialog() {
    /**
     * Looked up from the application each time it is read, and requireContext throws if the
     * fragment is not attached.
     */
    private val engine: ChatEngine
        get() = requireContext().harpApplication.engine

    private lateinit var card: LinearLayout
    /**
     * Assigned in onViewCreated. Button listeners and run use it, so they only work once the view
     * exists.
     */
    private lateinit var store: Store<State, Event, Effect>
    /**
     * Holds the deletion dialog that run showed, so onDestroyView can close it. It is null when no
     * dialog has been opened or after teardown.
     */
    private var confirmation: HarpAlertDialog? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        card = accountCard()
        return card.accountRoot()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The store is built after onCreateView has assigned card. Observing comes before sending
        // Load so that render sees the states the load produces.
        store = Store(State.Idle, AccountDetailMachine, 0, ::run)
        store.observe(::render)
        store.send(Event.Load)
    }

    private fun render(state: State) {
        // Every render starts from an empty card and re-adds the title, so no views from the
        // previous state remain.
        card.removeAllViews()
        card.accountLabel(getString(R.string.account_title), Tokens.Font.title)
        when (state) {
            State.Closed -> {
                // Returns early, so a closing dialog gets neither a cancelability update nor a
                // close button.
                dismissAllowingStateLoss()
                return
            }
            is State.Ready -> details(state.details)
            is State.ConfirmingDeletion -> details(state.details, Actions.UNAVAILABLE)
            is State.Failed -> {
                card.accountLabel(getString(state.issue.textResource()), color = Tokens.Color.statusDanger)
                card.accountButton(getString(R.string.account_retry)) { store.send(Event.Load) }
                // A failure can still carry details loaded earlier. They are drawn below the error
                // and the retry button.
                state.details?.let { details(it) }
            }
            is State.Syncing -> card.accountLabel(getString(R.string.account_syncing))
            is State.RevokingDevice -> card.accountLabel(getString(R.string.account_revoking))
            is State.SigningOut -> card.accountLabel(getString(R.string.account_signing_out))
            is State.DeletingAccount -> card.accountLabel(getString(R.string.account_deleting))
            else -> card.accountLabel(getString(R.string.account_loading))
        }
        // Back presses and outside taps cannot dismiss the dialog while deletion or sign-out is in
        // progress. The close button only appears when dismissal is allowed.
        isCancelable = state !is State.DeletingAccount && state !is State.SigningOut
        if (isCancelable) card.accountButton(getString(R.string.account_close)) { dismiss() }
    }

    private fun details(
        data: Details,
        actions: Actions = Actions.AVAILABLE,
    ) {
        card.accountLabel(data.profile.name, Tokens.Font.headline)
        data.profile.email?.let { card.accountLabel(it, color = Tokens.Color.textSecondary) }
        card.accountLabel(
            getString(R.string.account_balance, HarpBillingFormat.formatMicroCny(data.profile.balanceMicro)),
        )

        card.accountLabel(getString(R.string.account_products), Tokens.Font.headline)
        // An empty product list shows a placeholder label instead of rows.
        if (data.products.isEmpty()) card.accountLabel(getString(R.string.account_products_empty))
        data.products.forEach {
            card.accountLabel(
                getString(R.string.account_product, HarpBillingFormat.formatMicroCny(it.creditMicro)),
            )
        }

        card.accountLabel(getString(R.string.account_ledger), Tokens.Font.headline)
        if (data.ledger.isEmpty()) card.accountLabel(getString(R.string.account_ledger_empty))
        // Ledger kinds that are not listed below, including unknown ones, fall back to the
        // adjustment label.
        data.ledger.forEach { entry ->
            val kind =
                when (entry.kind) {
                    "proxy_usage" -> R.string.account_ledger_usage
                    "web_topup", "iap_topup" -> R.string.account_ledger_topup
                    "iap_refund" -> R.string.account_ledger_refund
                    else -> R.string.account_ledger_adjustment
                }
            // substringBefore('T') keeps the text before the first 'T'. A createdAt with no 'T' is
            // shown whole.
            card.accountLabel(
                getString(
                    R.string.account_ledger_row,
                    getString(kind),
                    HarpBillingFormat.formatMicroCny(entry.amountMicro),
                    entry.createdAt.substringBefore('T'),
                ),
            )
            entry.model?.let { card.accountLabel(it, Tokens.Font.footnote, Tokens.Color.textSecondary) }
        }

        card.accountLabel(getString(R.string.account_devices), Tokens.Font.headline)
        // Revoked devices are dropped here, so the REVOKED branch below never runs. It exists only
        // to keep the when exhaustive.
        data.devices.filter { it.status != DeviceStatus.REVOKED }.forEach { device ->
            when (device.status) {
                DeviceStatus.CURRENT ->
                    card.accountLabel(getString(R.string.account_current_device, device.name))
                DeviceStatus.ACTIVE -> {
                    card.accountLabel(device.name)
                    // Only ACTIVE devices get a revoke button, and only when actions are
                    // available. The current device is labelled but never offered for revocation.
                    if (actions == Actions.AVAILABLE) {
                        card.accountButton(getString(R.string.account_revoke, device.name)) {
                            store.send(Event.Revoke(device.id))
                        }
                    }
                }
                DeviceStatus.REVOKED -> Unit
            }
        }

        if (actions == Actions.AVAILABLE) {
            card.accountButton(getString(R.string.account_sync)) { store.send(Event.Sync) }
            card.accountButton(getString(R.string.account_sign_out)) { store.send(Event.SignOut) }
            card.accountButton(getString(R.string.account_delete), HarpButtonKind.Destructive) {
                store.send(Event.Delete)
            }
        }
    }

    private fun run(
        effect: Effect,
        send: (Event) -> Unit,
    ) {
        // Confirmation is handled synchronously through a dialog instead of a service call.
        // Positive sends ConfirmDelete, negative sends CancelDelete.
        if (effect == Effect.ConfirmDeletion) {
            confirmation =
                HarpAlertDialog(
                    requireContext(),
                    getString(R.string.account_delete),
                    getString(R.string.account_delete_confirm),
                    getString(R.string.account_delete),
                    getString(R.string.account_cancel),
                    destructive = true,
                    onPositive = { send(Event.ConfirmDelete) },
                    onNegative = { send(Event.CancelDelete) },
                ).apply {
                    // Cancelling with back or an outside tap also sends CancelDelete, so the
                    // machine always leaves ConfirmingDeletion.
                    setOnCancelListener { send(Event.CancelDelete) }
                    show()
                }
            return
        }
        // The engine and service are read before launching, while the context is known to be
        // attached.
        val chat = engine
        val service = chat.accountService
        // The coroutine is bound to the view lifecycle, so destroying the view cancels any pending
        // call and its result event is never sent.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // Each branch yields exactly one Event, which is sent once the service call
                // returns.
                send(
                    when (effect) {
                        Effect.LoadProfile -> Event.ProfileLoaded(service.profile())
                        Effect.LoadBalance -> Event.BalanceLoaded(service.balance().balanceMicro)
                        Effect.LoadProducts ->
                            Event.ProductsLoaded(
                                service.products().products
                                    .filter { it.store == "google" }
                                    .map { Product(it.productId, it.creditMicro) },
                            )
                        Effect.LoadLedger ->
                            Event.LedgerLoaded(
                                service.ledger(limit = 10).entries.map {
                                    LedgerEntry(it.kind, it.deltaMicro, it.createdAt, it.model)
                                },
                            )
                        Effect.LoadDevices ->
                            Event.DevicesLoaded(
                                service.devices().devices.map {
                                    Device(
                                        it.id,
                                        it.deviceName,
                                        when {
                                            // The current flag wins over status, so a current
                                            // device is CURRENT whatever its status string. Any
                                            // status other than "active" maps to REVOKED.
                                            it.current -> DeviceStatus.CURRENT
                                            it.status == "active" -> DeviceStatus.ACTIVE
                                            else -> DeviceStatus.REVOKED
                                        },
                                    )
                                },
                            )
                        Effect.Sync -> {
                            chat.syncAccount()
                            Event.Synced
                        }
                        is Effect.Revoke -> {
                            service.revoke(effect.id)
                            Event.Revoked
                        }
                        Effect.SignOut -> {
                            service.signOut()
                            Event.Finished
                        }
                        Effect.Delete -> {
                            service.deleteAccount()
                            Event.Finished
                        }
                        // Unreachable, because ConfirmDeletion returned before the launch above.
                        Effect.ConfirmDeletion -> error("Confirmation is handled by its dialog")
                    },
                )
            } catch (error: HarpAccountException) {
                // Only HarpAccountException is turned into a Failure event. Any other exception is
                // not caught here.
                send(Event.Failure(error.issue()))
            }
        }
    }

    override fun onDestroyView() {
        // Closes the confirmation dialog before the view goes away and drops the reference, so
        // nothing holds the old context.
        confirmation?.dismiss()
        confirmation = null
        super.onDestroyView()
    }

    /**
     * Tells details whether to add the per-device revoke buttons and the sync, sign-out and delete
     * buttons.
     */
    private enum class Actions { AVAILABLE, UNAVAILABLE }
}

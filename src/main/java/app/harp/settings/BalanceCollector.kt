package app.harp.settings

import app.harp.engine.ChatEngine
import kotlinx.coroutines.flow.FlowCollector

/** Fetches the account balance through the engine whenever a non-null profile id arrives;
 *  a null id (no active profile) makes no call. */
class BalanceCollector(private val chat: ChatEngine) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {

        // The balance call runs through onIo under the harp_credit_balance label; its result is
        // discarded.
        if (value != null) chat.env.onIo("harp_credit_balance") { chat.accountService.balance() }
    }
}

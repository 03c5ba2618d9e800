package app.harp.settings

import app.harp.enginecore.settings.SettingsMachine

/** Fetches the account balance and reports the outcome back into the machine. */
internal suspend fun SettingsFragment.fetchBalance(
    effect: SettingsMachine.Effect,
    send: (SettingsMachine.Event) -> Unit,
) {
    // Throws ClassCastException unless the caller routes only FetchBalance effects here.
    val key = (effect as SettingsMachine.Effect.FetchBalance).apiKey
    val summary = BalanceClient.fetch(key)
    // A null summary is reported as BalanceFailed.
    send(if (summary == null) SettingsMachine.Event.BalanceFailed
    else SettingsMachine.Event.BalanceLoaded(summary))
}

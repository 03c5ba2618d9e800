/*
 * Asks the engine's account service to restore the account, suspending until done.
 */
package app.harp.engine

private suspend fun restoreAccount(engine: ChatEngine) {
    engine.accountService.restore()
}

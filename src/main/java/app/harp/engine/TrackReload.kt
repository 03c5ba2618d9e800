/*
 * Asks the engine to reload its list, suspending until reloadList returns.
 */
package app.harp.engine

private suspend fun trackReload(engine: ChatEngine) {
    engine.reloadList()
}

/*
 * Loads the environment's managed models, suspending until loading returns.
 */
package app.harp.engine

internal suspend fun loadHarpModels(engine: ChatEngine) {
    engine.env.managedModels.load()
}

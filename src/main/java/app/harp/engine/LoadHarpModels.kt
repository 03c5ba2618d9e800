package app.harp.engine

/**
 * Runs on the caller's context; loadHarpModelsWithIo wraps it through onIo.
 */
private suspend fun loadHarpModels(engine: ChatEngine) {
    engine.env.managedModels.load()
}

/*
 * Passes the model load to env.onIo under the label load_harp_models.
 */
package app.harp.engine

internal suspend fun loadHarpModelsWithIo(engine: ChatEngine) {
    engine.env.onIo("load_harp_models") { loadHarpModels(engine) }
}

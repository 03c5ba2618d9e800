package app.harp.settings

import app.harp.engine.EngineResult
import app.harp.enginecore.settings.SettingsMachine

/**
 * Runs the archive export and reflects the outcome back into the machine
 * (`ArchiveExported` / `OperationFailed`).
 */
internal suspend fun SettingsFragment.exportArchive(send: (SettingsMachine.Event) -> Unit) {
    val e = engine
    // Exhaustive over both results, so exactly one event is sent per export.
    send(when (val r = e.exportArchive()) {
        is EngineResult.Success ->
            SettingsMachine.Event.ArchiveExported(r.value.absolutePath)
        is EngineResult.Failure ->
            SettingsMachine.Event.OperationFailed(r.message)
    })
}

/*
 * Deletes each id of a selection Delete effect, notifying onDeleted per id.
 */
package app.harp.sidebar

import app.harp.enginecore.SidebarSelectionMachine

internal suspend fun SidebarFragment.deleteSelection(effect: SidebarSelectionMachine.Effect) {
    // The effect must be a Delete; any other variant fails this cast.
    val e = effect as SidebarSelectionMachine.Effect.Delete
    e.ids.forEach { id ->
        engine.delete(id)
        onDeleted?.invoke(id)
    }
}

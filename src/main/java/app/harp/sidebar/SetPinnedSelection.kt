/*
 * Applies a SetPinned effect's pinned flag to every selected id.
 */
package app.harp.sidebar

import app.harp.designsystem.Haptics
import app.harp.enginecore.SidebarSelectionMachine

internal suspend fun SidebarFragment.setSelectionPinned(effect: SidebarSelectionMachine.Effect) {
    val e = effect as SidebarSelectionMachine.Effect.SetPinned
    e.ids.forEach { id -> engine.setPinned(id, e.pinned) }
    // Haptic feedback runs only while the fragment has a view.
    view?.let { Haptics.success(it) }
}

package app.harp.update

import app.harp.enginecore.AnnouncementMachine
import app.harp.enginecore.AppUpdateMachine
import app.harp.enginecore.showsUpdatePrompt

/** True when the main-content container is up and the activity can show a dialog. */
private fun canShowPrompt(
    hasMainContainer: Boolean,
    started: Boolean,
    finishing: Boolean,
    destroyed: Boolean,
): Boolean = hasMainContainer && started && !finishing && !destroyed

/**
 * Pure predicate: whether the app update dialog should be shown.
 */
public fun shouldShowUpdateDialog(
    state: AppUpdateMachine.State,
    hasMainContainer: Boolean,
    started: Boolean,
    finishing: Boolean,
    destroyed: Boolean,
): Boolean =
    canShowPrompt(hasMainContainer, started, finishing, destroyed) && state.showsUpdatePrompt()

/**
 * Pure predicate: whether the announcement dialog should be shown.
 *
 * Priority: a live update prompt always wins, so an announcement is held back while one is
 * showing — neither dialog ever stacks on the other.
 */
public fun shouldShowAnnouncementDialog(
    state: AnnouncementMachine.State,
    updateState: AppUpdateMachine.State,
    hasMainContainer: Boolean,
    started: Boolean,
    finishing: Boolean,
    destroyed: Boolean,
): Boolean =
    when (state) {
        is AnnouncementMachine.State.Pending, is AnnouncementMachine.State.Showing ->
            canShowPrompt(hasMainContainer, started, finishing, destroyed) &&
                !updateState.showsUpdatePrompt()
        // Idle never shows, whatever the lifecycle flags say. Pending and Showing still need the
        // activity ready and no live update prompt, so an announcement waits rather than stacking
        // on the update dialog.
        AnnouncementMachine.State.Idle -> false
    }

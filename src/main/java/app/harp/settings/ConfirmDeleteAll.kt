package app.harp.settings

import app.harp.root.ActiveConversationPreferences

/**
 * Deletes every conversation through the engine, then clears the stored active conversation.
 */
internal suspend fun SettingsFragment.deleteAllConversations() {
    // Context is taken before the suspending delete, so clearing the active conversation
    // afterwards doesn't depend on the fragment still being attached.
    val ctx = requireContext()
    engine.deleteAll()
    ActiveConversationPreferences(ctx).clear()
}

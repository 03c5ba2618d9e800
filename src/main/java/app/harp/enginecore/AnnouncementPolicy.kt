/*
 * Decides presentation from the prompt policy: always, never, or once for each id not yet in the
 * shown set.
 */
package app.harp.enginecore

object AnnouncementPolicy {
    fun shouldPresent(
        announcement: Announcement,
        shownAnnouncementIds: Set<String>,
    ): Boolean = when (announcement.prompt) {
        PromptPolicy.ALWAYS -> true
        PromptPolicy.ONCE -> announcement.id !in shownAnnouncementIds
        PromptPolicy.NONE -> false
    }
}

/*
 * Checks the one-time prompts. WhatsNewMachine decides from the current release, the last seen
 * release and whether the install already existed. AnnouncementMachine presents received
 * announcements, and AnnouncementPolicy.shouldPresent filters them by id and PromptPolicy. Effects
 * collected by drive stand in for persisted storage, and the set of shown ids is rebuilt from them
 * to feed the policy checks.
 */
package app.harp.enginecore

import app.harp.statekit.Transition
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PromptsTest {

    @Test
    fun whatsNewShowsOncePerRelease() {
        // Builds an Evaluate for release 1.0.19 from the last seen version and the
        // existing-install flag.
        val evaluate = { lastSeen: String?, existing: Boolean -> WhatsNewMachine.Event.Evaluate("1.0.19", lastSeen, existing) }
        // A newer release on an existing install is presented and then dismissed, and it is
        // persisted exactly once.
        assertEquals(
            WhatsNewMachine.State.Done to listOf(WhatsNewMachine.Effect.PersistSeen("1.0.19")),
            drive(WhatsNewMachine, WhatsNewMachine.State.Unknown, evaluate("1.0.18", true), WhatsNewMachine.Event.Presented, WhatsNewMachine.Event.Dismissed),
        )
        // When the last seen version equals the current one, the machine goes straight to Done
        // with no effect.
        assertEquals(WhatsNewMachine.State.Done to emptyList<WhatsNewMachine.Effect>(), drive(WhatsNewMachine, WhatsNewMachine.State.Unknown, evaluate("1.0.19", true)))
        // A fresh install marks the release seen without showing it.
        assertEquals(
            WhatsNewMachine.State.Done to listOf(WhatsNewMachine.Effect.PersistSeen("1.0.19")),
            drive(WhatsNewMachine, WhatsNewMachine.State.Unknown, evaluate(null, false)),
        )
        // Evaluate after Done is Invalid, so the decision is made once per machine run.
        assertTrue(WhatsNewMachine.transition(WhatsNewMachine.State.Done, evaluate(null, true)) is Transition.Invalid)
    }

    /**
     * Title and body are fixed bilingual texts; only the id and the prompt policy vary between
     * calls.
     */
    private fun announcement(id: String, prompt: PromptPolicy) =
        Announcement(id, LocalizedText("Maintenance", "维护"), LocalizedText("Tonight", "今晚"), prompt)

    @Test
    fun announcementOnceOrAlways() {
        val once = announcement("a1", PromptPolicy.ONCE)
        // The ALWAYS announcement arrives while a1 is on screen and leaves no effect; Dismissed
        // then returns to Idle.
        val (state, effects) = drive(
            AnnouncementMachine, AnnouncementMachine.State.Idle,
            AnnouncementMachine.Event.Received(once), AnnouncementMachine.Event.Presented,
            AnnouncementMachine.Event.Received(announcement("a2", PromptPolicy.ALWAYS)), AnnouncementMachine.Event.Dismissed,
        )
        assertEquals(AnnouncementMachine.State.Idle, state)
        assertEquals(listOf(AnnouncementMachine.Effect.PersistShownAnnouncement("a1")), effects)
        // The shown-id set is rebuilt from the persisted effects, here just a1.
        val shown = effects.map { (it as AnnouncementMachine.Effect.PersistShownAnnouncement).id }.toSet()
        // ONCE is suppressed after its id has been shown, ALWAYS is presented even under a shown
        // id, and an unseen ONCE id is presented.
        assertFalse(AnnouncementPolicy.shouldPresent(once, shown))
        assertTrue(AnnouncementPolicy.shouldPresent(announcement("a1", PromptPolicy.ALWAYS), shown))
        assertTrue(AnnouncementPolicy.shouldPresent(announcement("a3", PromptPolicy.ONCE), shown))
    }
}

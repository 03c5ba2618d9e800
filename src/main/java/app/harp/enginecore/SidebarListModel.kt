package app.harp.enginecore

import app.harp.domain.Conversation
import app.harp.domain.Project
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit

/**
 * Pure projection of an immutable sidebar snapshot into the flat list the UI
 * renders. No I/O, no shared mutable state: the same inputs always produce an
 * equal list.
 *
 * The modes fall out of [SidebarMachine.Mode]:
 *  - Browse → an optional PROJECTS block (only while no selection is active),
 *    then Pinned / Today / Yesterday / This week / This month / Older.
 *  - Search → an unlabelled section and a deduped search-hits block; the same
 *    row produced twice by the hits appears once.
 *  - Failed → an unlabelled section and the failure row.
 */
object SidebarListModel {

    fun items(
        state: SidebarMachine.State,
        now: Instant,
        zone: ZoneId,
        selection: Set<String>? = null,
    ): List<SidebarItem> =
        when (val mode = state.mode) {
            SidebarMachine.Mode.Browsing -> browsingItems(state, now, zone, selection)
            is SidebarMachine.Mode.Searching -> searchItems(mode.hits)
            // A failed search shows only an unlabelled section plus the failure row.
            is SidebarMachine.Mode.Failed ->
                listOf(SidebarItem.Section(null), SidebarItem.SearchFailed)
        }

    // ---- browse area -------------------------------------------------------------------

    private fun browsingItems(
        state: SidebarMachine.State,
        now: Instant,
        zone: ZoneId,
        selection: Set<String>?,
    ): List<SidebarItem> {
        // The day boundary comes from the given zone, so the same instant can group differently in
        // another zone.
        val today = now.atZone(zone).toLocalDate()
        // Only conversations outside any project appear in the top-level list.
        val byGroup = state.conversations
            .filter { it.projectID == null }
            .groupBy { groupOf(it.pinned, it.updatedAt, today, zone) }

        val items = mutableListOf<SidebarItem>()
        // The PROJECTS block is shown only while no selection is active.
        if (selection == null) {
            // Projects in the order given; a project renders even with zero conversations.
            items += SidebarItem.Section(SidebarGroup.PROJECTS)
            for (project in state.projects) {
                items += SidebarItem.ProjectRow(project.id)
            }
            // The create-project trigger sits directly under the last project row.
            items += SidebarItem.NewProject
        }
        // Sections follow the declaration order of SidebarGroup.entries, while rows keep their
        // input order within each group.
        for (group in SidebarGroup.entries) {
            // A group with no conversations gets no section header.
            val rows = byGroup[group] ?: continue
            items += SidebarItem.Section(group)
            for (conversation in rows) {
                items += SidebarItem.ConversationRow(conversation.id)
            }
        }
        return items
    }

    /** The first matching group in Pinned, Today, Yesterday, This week,
     * This month, Older order wins: a pinned conversation joins the Pinned
     * group, never Today. */
    private fun groupOf(
        pinned: Boolean,
        updatedAt: Instant,
        today: LocalDate,
        zone: ZoneId,
    ): SidebarGroup {
        if (pinned) return SidebarGroup.PINNED
        // Days are counted between calendar dates in the zone, not elapsed hours. An update at
        // 23:50 seen at 00:10 is one day old and lands in Yesterday. A future updatedAt gives a
        // negative count and falls into Today.
        val days = ChronoUnit.DAYS.between(updatedAt.atZone(zone).toLocalDate(), today)
        return when {
            days <= 0 -> SidebarGroup.TODAY
            days == 1L -> SidebarGroup.YESTERDAY
            // Two to seven days old is This week, and eight to thirty is This month.
            days <= 7 -> SidebarGroup.WEEK
            days <= 30 -> SidebarGroup.MONTH
            else -> SidebarGroup.OLDER
        }
    }

    // ---- search area -------------------------------------------------------------------

    private fun searchItems(hits: List<SidebarSearchHit>): List<SidebarItem> {
        val seen = HashSet<SidebarItem>()
        // With zero hits the result is still the lone unlabelled section.
        val items = mutableListOf<SidebarItem>(SidebarItem.Section(null))
        for (hit in hits) {
            // A title hit (empty messageID) matches the ROW; a body hit matches
            // a specific MESSAGE and carries its snippet. Dedupe on the item so
            // an identical row appears only once.
            val item = if (hit.messageID.isEmpty()) {
                SidebarItem.ConversationRow(hit.conversationID)
            } else {
                SidebarItem.SearchHitRow(hit.conversationID, hit.messageID, hit.snippet)
            }
            // A hit equal to one already added is dropped, so the first occurrence keeps its
            // position.
            if (seen.add(item)) items += item
        }
        return items
    }
}

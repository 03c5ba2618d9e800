/*
 * ConversationRepository is exercised on HarpDatabase files inside a temporary folder. open
 * creates or reopens a database under Harp/<name> and records the handle, so that close, run after
 * each test, shuts every handle down. Builders give nodes and conversations fixed timestamps so
 * that reloaded values compare equal, and saveBranched writes one question with two answers. The
 * tests cover reopening, full-text and LIKE search, project filing, paging the active path,
 * attachments, and a cloud-sync exchange between two stores opened in the same test.
 */
package app.harp.persistence

import app.harp.domain.Conversation
import app.harp.domain.MessageNode
import app.harp.domain.MessageStatus
import app.harp.domain.Part
import app.harp.domain.Project
import app.harp.domain.Provenance
import app.harp.domain.ProviderID
import app.harp.domain.Role
import java.time.Instant
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class ConversationRepositoryTest {
    @get:Rule val folder = TemporaryFolder()

    /**
     * Tracks every database opened in the test, including both stores of the sync test.
     */
    private val opened = mutableListOf<HarpDatabase>()

    private fun open(name: String = "harp.sqlite"): ConversationRepository =
        ConversationRepository(HarpDatabase.open(folder.root.toPath().resolve("Harp/$name")).also { opened += it })

    @After fun close() = opened.forEach { it.close() }

    /**
     * Milliseconds from a fixed base: at(3) gives 1_700_000_003_000.
     */
    private fun at(second: Long) = Instant.ofEpochMilli(1_700_000_000_000 + second * 1000)

    /**
     * Each node has a single text part and a fixed native provenance. Status defaults to FINISHED,
     * the status that search indexes.
     */
    private fun node(id: String, conversation: String, parent: String?, role: Role, text: String, second: Long,
                     status: MessageStatus = MessageStatus.FINISHED) =
        MessageNode(id = id, conversationID = conversation, parentID = parent, role = role, status = status,
            provenance = Provenance.Native(ProviderID.deepseek, "chat"), parts = listOf(Part.Text(text)), createdAt = at(second))

    /**
     * createdAt and updatedAt are fixed, so a conversation read back must equal a freshly built
     * one.
     */
    private fun conversation(id: String, title: String, leaf: String? = null, project: String? = null) =
        Conversation(id = id, title = title, createdAt = at(0), updatedAt = at(9), currentLeafID = leaf, projectID = project)

    /** c1: question q, answered twice (a1, then the regenerated a2 that is selected). */
    private fun ConversationRepository.saveBranched(): List<MessageNode> {
        // The conversation is saved first, and its current leaf points at a2, the answer selected
        // on q.
        save(conversation("c1", "Weekend plans", leaf = "a2"))
        val nodes = listOf(
            node("q", "c1", null, Role.USER, "Where should we hike on Saturday?", 1).copy(selectedChildID = "a2"),
            node("a1", "c1", "q", Role.ASSISTANT, "Try the ridge trail above the lake.", 2),
            node("a2", "c1", "q", Role.ASSISTANT, "The canyon loop is quieter in autumn.", 3),
        )
        nodes.forEach { save(it) }
        return nodes
    }

    @Test fun conversationWithBranchesSurvivesReopening() {
        val nodes = open().saveBranched()
        // The handles are closed and forgotten, so the next open reads from the file and @After
        // does not close them again.
        opened.forEach { it.close() }
        opened.clear()

        val reopened = open()
        // Data-class equality means every field, timestamps included, survives the round trip
        // through the file.
        assertEquals(conversation("c1", "Weekend plans", leaf = "a2"), reopened.conversation("c1"))
        assertEquals(nodes, reopened.messages("c1"))
        assertEquals(listOf("a1", "a2"), reopened.messages("c1").filter { it.parentID == "q" }.map { it.id })
        // Deleting the conversation also removes its messages.
        reopened.delete("c1")
        assertNull(reopened.conversation("c1"))
        assertEquals(emptyList<MessageNode>(), reopened.messages("c1"))
    }

    @Test fun searchFindsTitlesAndMessageText() {
        val repository = open()
        repository.saveBranched()
        // A title hit carries an empty messageID, since no message matched.
        assertEquals(listOf(SearchHit("c1", "", "Weekend plans")), repository.search("weekend"))
        // Only a2 holds the phrase "canyon loop", so only it is returned.
        assertEquals(listOf("a2"), repository.search("canyon loop").map { it.messageID })
        // Under three characters the LIKE path is taken.
        assertEquals(listOf("q"), repository.search("?").map { it.messageID })
        // A LIKE wildcard is matched as itself: no title or message here holds a percent sign.
        assertEquals(emptyList<SearchHit>(), repository.search("%"))
        // A streaming message is not searchable until it settles.
        repository.save(node("a3", "c1", "q", Role.ASSISTANT, "Partial answer about glaciers", 4, MessageStatus.STREAMING))
        assertEquals(emptyList<SearchHit>(), repository.search("glaciers"))
        // Saving again under the same id replaces the streaming row; once FINISHED, the text is
        // indexed.
        repository.save(node("a3", "c1", "q", Role.ASSISTANT, "Final answer about glaciers", 4))
        assertEquals(listOf("a3"), repository.search("glaciers").map { it.messageID })
        // Bulk imports are written without FTS indexing: the title is found, the text is not.
        repository.insert(conversation("c2", "Imported recipes"), listOf(node("r", "c2", null, Role.USER, "Sourdough starter", 1)))
        // Import still stores the title where search can find it.
        assertEquals(listOf("c2"), repository.search("recipes").map { it.conversationID })
        assertEquals(emptyList<SearchHit>(), repository.search("sourdough"))
    }

    @Test fun conversationsMoveBetweenProjects() {
        val repository = open()
        repository.saveProject(Project(id = "p1", name = "Travel", createdAt = at(0), updatedAt = at(0)))
        repository.saveProject(Project(id = "p2", name = "Work", createdAt = at(1), updatedAt = at(1)))
        // The id doubles as the title here.
        listOf("c1", "c2", "c3").forEach { repository.save(conversation(it, it)) }

        repository.moveConversations(listOf("c1", "c2"), "p1")
        repository.moveConversations(listOf("c3"), "p2")
        // The map counts conversations per project: c1 and c2 in p1 give 2, c3 in p2 gives 1.
        assertEquals(mapOf("p1" to 2, "p2" to 1), repository.conversationCountsByProject())
        repository.moveConversations(listOf("c2"), null)
        assertEquals(mapOf("p1" to 1, "p2" to 1), repository.conversationCountsByProject())

        // A missing target moves nothing; deleting a project unfiles its conversations.
        val failure = runCatching { repository.moveConversations(listOf("c1", "c3"), "gone") }.exceptionOrNull()
        // The failure carries "project_not_found" as its message, and c1 keeps p1 below.
        assertEquals("project_not_found", failure?.message)
        assertEquals("p1", repository.conversation("c1")?.projectID)
        repository.deleteProject("p1")
        // Deleting p1 leaves c1 in place with a null projectID, and p1 is gone from the project
        // list.
        assertNull(repository.conversation("c1")?.projectID)
        assertEquals(listOf("p2"), repository.allProjects().map { it.id })
    }

    @Test fun recentMessagesPageTheActivePath() {
        val repository = open()
        repository.save(conversation("c1", "Long chat", leaf = "m5"))
        (1..5).forEach { i -> repository.save(node("m$i", "c1", if (i == 1) null else "m${i - 1}", Role.USER, "turn $i", i.toLong())) }
        repository.save(node("side", "c1", "m2", Role.ASSISTANT, "other branch", 9))

        // The result is the last 2 nodes of the path ending at m5, oldest first. totalCount is 6
        // because it counts all of the conversation's messages: the 5 on the path plus "side".
        val recent = repository.recentMessages("c1", "m5", 2)
        assertEquals(listOf("m4", "m5"), recent.nodes.map { it.id })
        assertEquals(6, recent.totalCount)
        // A limit above the path length gives the whole path, still without the side branch.
        assertEquals(listOf("m1", "m2", "m3", "m4", "m5"), repository.recentMessages("c1", "m5", 50).nodes.map { it.id })
        // With no leaf there is no path, so the page is empty.
        assertEquals(emptyList<MessageNode>(), repository.recentMessages("c1", null, 2).nodes)
    }

    @Test fun attachmentsOfAMessageComeFromItsParts() {
        val repository = open()
        repository.save(conversation("c1", "Files"))
        val record = AttachmentRecord(id = "f1", name = "notes.txt", mime = "text/plain", byteCount = 12, createdAt = at(0))
        repository.save(record)
        // Only f1 has a saved record. "missing" is named in a part but has no record, so it is
        // left out of the result.
        repository.save(node("q", "c1", null, Role.USER, "see file", 1).copy(parts = listOf(
            Part.Text("see file"), Part.Attachment("f1", "notes.txt", "text/plain", 12), Part.Attachment("missing", "x", "text/plain"),
        )))
        assertEquals(listOf(record), repository.attachments("q"))
        // An unknown message id gives an empty list rather than an error.
        assertEquals(emptyList<AttachmentRecord>(), repository.attachments("unknown"))
    }

    @Test fun cloudSyncOutboxCarriesLocalChangesToAnotherStore() {
        val phone = open("phone.sqlite")
        phone.saveBranched()
        val outbox = phone.cloudSync.pending("acct")
        // The outbox holds the conversation first, then its three messages.
        assertEquals(listOf(CloudEntityKind.CONVERSATION) + List(3) { CloudEntityKind.MESSAGE }, outbox.map { it.kind })

        // An edit made after pending() keeps its row dirty through the acknowledgement.
        phone.save(conversation("c1", "Autumn hikes", leaf = "a2"))
        phone.cloudSync.acknowledge("acct", outbox)
        // Only the edited c1 remains pending; the three messages were cleared by the
        // acknowledgement.
        assertEquals(listOf("c1"), phone.cloudSync.pending("acct").map { it.id })
        // Acknowledging a fresh snapshot leaves nothing pending.
        phone.cloudSync.acknowledge("acct", phone.cloudSync.pending("acct"))
        assertEquals(emptyList<CloudChange>(), phone.cloudSync.pending("acct"))

        val tablet = open("tablet.sqlite")
        // A store that has never synced starts at cursor "0".
        assertEquals("0", tablet.cloudSync.cursor("acct"))
        // The message arrives ahead of its conversation and waits in the inbox until it is there.
        val touched = tablet.cloudSync.apply("acct", outbox.reversed(), "42")
        // apply returns the ids of the conversations it changed and stores the cursor passed in.
        assertEquals(setOf("c1"), touched)
        assertEquals("42", tablet.cloudSync.cursor("acct"))
        // The outbox was captured before the rename, so the tablet gets the old title.
        assertEquals("Weekend plans", tablet.conversation("c1")?.title)
        assertEquals("a2", tablet.conversation("c1")?.currentLeafID)
        // The messages, including the selected child on q, match the phone's exactly.
        assertEquals(phone.messages("c1"), tablet.messages("c1"))
        // Applied changes are not echoed back into the receiver's outbox.
        assertTrue(tablet.cloudSync.pending("acct").isEmpty())
    }
}

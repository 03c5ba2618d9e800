/*
 * Tests how a MessageNode keeps provider artifacts for each revision of a reply.
 * withCurrentArtifact sets the current bytes for a provider, and artifact reads them back.
 * recordingSelectedReplyArtifacts files the current bytes under the selected revision id in a
 * ProviderArtifactHistory. versionsOf decodes that history from providerArtifacts into a map from
 * revision id to text, so each step can be compared as strings.
 */
package app.harp.domain

import java.time.Instant
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class ReplyHistoryTest {
    private val provider = ProviderID.deepseek
    private val reply = MessageNode(
        id = "r",
        conversationID = "c",
        parentID = "u",
        role = Role.ASSISTANT,
        provenance = Provenance.Native(provider, "m"),
        parts = listOf(Part.Text("first")),
        createdAt = Instant.ofEpochSecond(10),
    )
    private val v1 = ReplyRevision("v1", Instant.ofEpochSecond(10), listOf(Part.Text("first")))
    private val v2 = ReplyRevision("v2", Instant.ofEpochSecond(20), listOf(Part.Text("second")))

    private fun versionsOf(node: MessageNode) =
        ProviderArtifactHistory.decode(node.providerArtifacts.getValue(provider.rawValue)).versions
            .mapValues { it.value.decodeToString() }

    @Test
    fun replyWithoutHistoryIsItsOwnOriginalVersion() {
        // With no replyHistory, the node reports one revision: its own id plus ":original", with
        // its createdAt and parts. That id is also the selected one.
        assertEquals(listOf(ReplyRevision("r:original", reply.createdAt, reply.parts)), reply.replyVersions)
        assertEquals("r:original", reply.selectedReplyRevisionID)
        val stored = reply.withCurrentArtifact(provider, "raw".toByteArray())
        // With no history, the raw bytes sit under the key "deepseek" as they are.
        assertArrayEquals("raw".toByteArray(), stored.providerArtifacts.getValue("deepseek"))
        assertArrayEquals("raw".toByteArray(), stored.artifact(provider))
        // With no history there is nothing to record, so the same instance comes back.
        assertSame(stored, stored.recordingSelectedReplyArtifacts())
    }

    @Test
    fun artifactsAreRecordedPerSelectedRevisionAndNeverOverwritten() {
        val regenerated = reply.copy(replyHistory = ReplyHistory(listOf(v1, v2), selectedID = "v1"))
        assertEquals(listOf(v1, v2), regenerated.replyVersions)
        assertEquals("v1", regenerated.selectedReplyRevisionID)

        val first = regenerated.withCurrentArtifact(provider, "A".toByteArray()).recordingSelectedReplyArtifacts()
        // The current A is filed under the selected v1.
        assertEquals(mapOf("v1" to "A"), versionsOf(first))
        val second = first.withCurrentArtifact(provider, "B".toByteArray()).recordingSelectedReplyArtifacts()
        assertArrayEquals("B".toByteArray(), second.artifact(provider))
        // v1 already has an entry, so recording B while v1 is still selected leaves A in place; B
        // is only the current artifact.
        assertEquals(mapOf("v1" to "A"), versionsOf(second))
        val onV2 = second.copy(replyHistory = second.replyHistory!!.copy(selectedID = "v2")).recordingSelectedReplyArtifacts()
        // After switching the selection to v2, recording files the current B under v2 and keeps
        // v1.
        assertEquals(mapOf("v1" to "A", "v2" to "B"), versionsOf(onV2))
    }

    @Test
    fun legacyRawArtifactBecomesCurrentOnceHistoryExists() {
        val legacy = reply.withCurrentArtifact(provider, "old".toByteArray())
            .copy(replyHistory = ReplyHistory(listOf(v1, v2), selectedID = "v2"))
        // Bytes stored before any history existed count as the current artifact, and the first
        // recording files them under the selected v2.
        val recorded = legacy.recordingSelectedReplyArtifacts()
        assertEquals(mapOf("v2" to "old"), versionsOf(recorded))
        val replaced = recorded.withCurrentArtifact(provider, "new".toByteArray())
        assertArrayEquals("new".toByteArray(), replaced.artifact(provider))
        // Replacing the current artifact afterwards leaves the recorded v2 untouched.
        assertEquals(mapOf("v2" to "old"), versionsOf(replaced))
    }
}

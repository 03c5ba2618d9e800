/*
 * Round-trips conversations through ArchiveIO: write builds a zip export, then readBatches and
 * read load it back. The tests compare titles, flags, timestamps, parts and the parent links of a
 * branched reply tree. A second test writes zips by hand to check that an archive declaring
 * another manifest format version, or a file that is not a zip at all, is refused with an
 * ImportError.ArchiveUnsupported reason. Files live in a JUnit TemporaryFolder, so each test gets
 * its own directory.
 */
package app.harp.importing

import app.harp.domain.Conversation
import app.harp.domain.MessageNode
import app.harp.domain.Part
import app.harp.domain.Provenance
import app.harp.domain.ProviderID
import app.harp.domain.Role
import java.io.File
import java.time.Instant
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class ArchiveIOTest {
    @get:Rule val folder = TemporaryFolder()

    /**
     * A fixed base instant plus whole seconds, so at(50) is 50 seconds after at(0) and values stay
     * comparable after the round trip.
     */
    private fun at(second: Long) = Instant.ofEpochMilli(1_700_000_000_000 + second * 1000)

    /**
     * Every node belongs to c1 and has native deepseek provenance; only id, parent, role, time and
     * parts vary.
     */
    private fun node(id: String, parent: String?, role: Role, second: Long, vararg parts: Part) =
        MessageNode(id = id, conversationID = "c1", parentID = parent, role = role,
            provenance = Provenance.Native(ProviderID.deepseek, "chat"), parts = parts.toList(), createdAt = at(second))

    @Test fun writtenArchiveReadsBack() {
        val conversation = Conversation(id = "c1", title = "Garden", createdAt = at(0), updatedAt = at(50), pinned = true, currentLeafID = "a1")
        // Two assistant replies share the question as parent, a branch whose current leaf is a1.
        val nodes = listOf(
            node("q", null, Role.USER, 1, Part.Text("When to plant garlic?")),
            node("a1", "q", Role.ASSISTANT, 2, Part.Thinking("Season question", 2.0), Part.Text("In autumn.")),
            node("a2", "q", Role.ASSISTANT, 3, Part.Text("In spring.")),
        )
        val zip = folder.newFile("export.zip")
        ArchiveIO.write(listOf(conversation to nodes), zip)
        val progress = mutableListOf<Double>()

        // readBatches reports progress through the first callback, hands each batch to the second
        // and returns the number of conversations read; here that is one batch holding the single
        // conversation.
        val count = ArchiveIO.readBatches(zip, { progress += it }) { batch -> assertEquals(1, batch.size) }
        // Takes the first element of read's result.
        val (read) = ArchiveIO.read(zip)

        assertEquals(1, count)
        // Progress finishes at exactly 1.0.
        assertEquals(1.0, progress.last(), 0.0)
        // Flags and timestamps are compared as strings, so the instants must survive the round
        // trip at full precision.
        assertEquals(listOf("Garden", "true", at(0).toString(), at(50).toString()),
            with(read.conversation) { listOf(title, "$pinned", "$createdAt", "$updatedAt") })
        assertEquals(nodes.map { it.parts }, read.nodes.map { it.parts })
        assertEquals(nodes.map { it.createdAt }, read.nodes.map { it.createdAt })
        // Nodes come back in the order written, and both replies still point at the question.
        val (question, first, second) = read.nodes
        assertEquals(listOf(question.id, question.id), listOf(first.parentID, second.parentID))
        // The leaf chosen at export stays the current one.
        assertEquals(first.id, read.conversation.currentLeafID)
    }

    @Test fun otherFormatVersionsAreRefused() {
        val zip = File(folder.root, "old.zip")
        // A hand-made zip whose manifest declares format version 2, next to an otherwise ordinary
        // chat session entry.
        ZipOutputStream(zip.outputStream()).use { out ->
            out.putNextEntry(ZipEntry("manifest.json"))
            out.write("""{"export_format_version": 2}""".toByteArray())
            out.putNextEntry(ZipEntry("chat_sessions/s1.json"))
            out.write("""{"title": "t", "messages": [{"id": 1, "role": "USER", "fragments": [{"type": "REQUEST", "content": "hi"}]}]}""".toByteArray())
        }
        // The refusal comes from the manifest version and names it, while an empty file that is
        // not a zip fails with cannot_open_zip.
        assertEquals(ImportError.ArchiveUnsupported("format_version_2"), runCatching { ArchiveIO.read(zip) }.exceptionOrNull())
        assertEquals(ImportError.ArchiveUnsupported("cannot_open_zip"), runCatching { ArchiveIO.read(folder.newFile("not.zip")) }.exceptionOrNull())
    }
}

/*
 * Tests ConversationTree, a tree of MessageNodes keyed by id whose operations return a tree rather
 * than changing the receiver, and return the same instance when nothing changes. One five-node
 * tree, with a2 as a regenerated sibling of a1, drives the checks of upsert, select, leaf,
 * siblings, path and removeSubtree. assertIndexFresh compares the children that an edited tree
 * reports with those of a tree rebuilt from the same nodes.
 */
package app.harp.domain

import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class ConversationTreeTest {
    /**
     * The text defaults to the id, and `at` becomes createdAt in epoch seconds, which sets the
     * order of siblings below.
     */
    private fun node(id: String, parent: String?, at: Long, role: Role = Role.ASSISTANT, text: String = id) = MessageNode(
        id = id,
        conversationID = "c",
        parentID = parent,
        role = role,
        provenance = Provenance.Native(ProviderID.deepseek, "m"),
        parts = listOf(Part.Text(text)),
        createdAt = Instant.ofEpochSecond(at),
    )

    /** u1 -> a1 -> u2 -> a3, and a2 as a regenerated sibling of a1. */
    private val tree = ConversationTree(
        listOf(
            node("u1", null, 1, Role.USER),
            node("a1", "u1", 2),
            node("u2", "a1", 3, Role.USER),
            node("a3", "u2", 4),
            node("a2", "u1", 5),
        ),
    )

    private fun ids(nodes: List<MessageNode>) = nodes.map { it.id }

    /** The child index a tree patches in place must match one built from scratch. */
    private fun assertIndexFresh(tree: ConversationTree) {
        // Rebuilt from the node values alone, so no child list carried over from earlier edits can
        // affect it.
        val fresh = ConversationTree(tree.nodes.values.toList())
        (tree.nodes.keys + null).forEach { assertEquals("children of $it", ids(fresh.children(it)), ids(tree.children(it))) }
    }

    @Test
    fun regenerateAddsSiblingThatLeafFollowsUntilAnotherIsSelected() {
        // a4 at time 6 is newer than a1 (2) and a2 (5), so it sorts last. Siblings(2, ...) is its
        // index among the three, and with nothing selected leaf follows the newest child.
        val regenerated = tree.upsert(node("a4", "u1", 6))
        assertEquals(Siblings(2, listOf("a1", "a2", "a4")), regenerated.siblings("a4"))
        assertEquals("a4", regenerated.leaf("u1"))
        // Selecting a1 makes leaf(u1) follow a1's line down to a3.
        val back = regenerated.select("a1")
        assertEquals("a3", back.leaf("u1"))
        assertEquals(listOf("u1", "a1", "u2", "a3"), ids(back.path(back.leaf("u1"))))
        // limit = 3 keeps only the last three nodes of the root-to-a3 path.
        assertEquals(listOf("a1", "u2", "a3"), ids(back.path("a3", limit = 3)))
    }

    @Test
    fun editKeepsPlaceOrMovesWithCreationTime() {
        // Children of u1 are read before editing, so the edits below start from a tree whose child
        // list has already been used.
        tree.children("u1")
        val edited = tree.upsert(node("a1", "u1", 2, text = "edited"))
        assertEquals("edited", edited["a1"]?.text)
        // The edit keeps createdAt 2, so a1 stays ahead of a2.
        assertEquals(listOf("a1", "a2"), ids(edited.children("u1")))
        val later = tree.upsert(node("a1", "u1", 9))
        // A createdAt of 9 moves a1 after a2 (5).
        assertEquals(listOf("a2", "a1"), ids(later.children("u1")))
        // Moving u2 under a2 must take it out of a1's children and add it to a2's, which
        // assertIndexFresh checks.
        val moved = tree.upsert(node("u2", "a2", 3, Role.USER))
        assertIndexFresh(moved)
        assertEquals(listOf("u1", "a2", "u2", "a3"), ids(moved.path("a3")))
    }

    @Test
    fun deleteRemovesSubtreeAndClearsSelectionOfIt() {
        val selected = tree.select("a1")
        val removal = selected.removeSubtree("a1")
        // Removal reports the whole subtree: a1 and its descendants u2 and a3.
        assertEquals(setOf("a1", "u2", "a3"), removal.removedIDs)
        assertEquals(setOf("u1", "a2"), removal.tree.nodes.keys)
        // u1 had selected the removed a1, so the selection is cleared and leaf falls back to the
        // remaining child a2.
        assertNull(removal.tree["u1"]?.selectedChildID)
        assertEquals("a2", removal.tree.leaf("u1"))
        assertIndexFresh(removal.tree)
        val lastChild = removal.tree.removeSubtree("a2").tree
        // With no children left, the leaf of u1 is u1 itself.
        assertEquals("u1", lastChild.leaf("u1"))
        assertIndexFresh(lastChild.upsert(node("a5", "u1", 7)))
        // An unknown id returns the very same tree instance.
        assertSame(tree, tree.removeSubtree("nope").tree)
    }

    @Test
    fun selectionIgnoresRootsUnknownIdsAndStaleChoices() {
        // Selecting a root, which has no parent, or an unknown id changes nothing and returns the
        // same instance.
        assertSame(tree, tree.select("u1"))
        assertSame(tree, tree.select("nope"))
        val stale = tree.upsert(tree["u1"]!!.copy(selectedChildID = "u2"))
        // u2 is not a child of u1, so that selection is ignored and leaf falls back to a2, the
        // newest child.
        assertEquals("a2", stale.leaf("u1"))
        // leaf of an unknown id returns that id, and its siblings are empty.
        assertEquals("nope", tree.leaf("nope"))
        assertEquals(Siblings(0, emptyList()), tree.siblings("nope"))
    }
}

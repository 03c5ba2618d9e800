/*
 * Holds an immutable tree of message nodes keyed by id, where each node points to its parent and
 * may name a selected child. Navigation reads a lazily built index of child ids per parent,
 * ordered by createdAt then id. Each change returns a new tree, and upsert and removeSubtree pass
 * the index on by sharing or patching it, so it isn't rebuilt from every node.
 */
package app.harp.domain

import java.util.LinkedHashSet
import kotlin.math.max
import kotlinx.collections.immutable.PersistentMap
import kotlinx.collections.immutable.persistentMapOf
import kotlinx.collections.immutable.toPersistentMap

data class ConversationTree(
    val nodes: Map<String, MessageNode> = persistentMapOf(),
) {
    // Lazily-built parent-indexed children map (child ids sorted by createdAt then id), so navigation
    // doesn't re-scan every node per parent.
    private var childIDsByParent: Lazy<PersistentMap<String?, List<String>>> = lazy {
        nodes.values.groupBy { it.parentID }
            .mapValues { (_, group) ->
                group.sortedWith(compareBy<MessageNode>({ it.createdAt }, { it.id })).map { it.id }
            }
            .toPersistentMap()
    }

    /**
     * A repeated id in the list keeps the last node with that id.
     */
    constructor(nodes: List<MessageNode>) : this(nodes.associateBy { it.id }.toPersistentMap())

    /**
     * Ties in createdAt are not broken by id here, unlike in the child index.
     */
    val roots: List<MessageNode>
        get() = nodes.values
            .filter { it.parentID == null }
            .sortedBy { it.createdAt }

    /**
     * A parent with no children, or an unknown id, yields an empty list; null returns the roots in
     * index order.
     */
    fun children(of: String?): List<MessageNode> =
        childIDsByParent.value[of].orEmpty().map { id -> nodes.getValue(id) }

    operator fun get(id: String): MessageNode? = nodes[id]

    /**
     * Walks parent links upward from the node and reverses, so the root comes first. The walk ends
     * at a root, a missing parent, [limit] nodes or the cap. For the chain a→b→c, path("c", 2)
     * returns [b, c].
     */
    fun path(to: String?, limit: Int = MAX_PATH_LENGTH): List<MessageNode> {
        if (to == null) return emptyList()
        var current = nodes[to] ?: return emptyList()
        val result = mutableListOf(current)
        var steps = 0
        while (steps < MAX_PATH_LENGTH && result.size < limit) {
            val parentID = current.parentID ?: break
            current = nodes[parentID] ?: break
            result += current
            steps++
        }
        return result.reversed()
    }

    /**
     * Descends by taking the selected child when it is really a child, otherwise the last child
     * (latest createdAt). It stops at a node with no children, and an unknown id is returned
     * unchanged.
     */
    fun leaf(from: String): String {
        var current = from
        while (true) {
            val childIDs = childIDsByParent.value[current].orEmpty()
            if (childIDs.isEmpty()) return current
            val selected = nodes[current]?.selectedChildID
            current = if (selected != null && childIDs.contains(selected)) selected else childIDs.last()
        }
    }

    /**
     * The index falls back to 0 when the id is missing from its parent's group.
     */
    fun siblings(of: String): Siblings {
        val node = nodes[of] ?: return Siblings(0, emptyList())
        val ids = childIDsByParent.value[node.parentID].orEmpty()
        return Siblings(max(0, ids.indexOf(of)), ids)
    }

    fun upsert(node: MessageNode): ConversationTree {
        val old = nodes[node.id]
        val next = copy(nodes = nodes.toPersistentMap().put(node.id, node))
        // Same parent and creation time: the sibling order is unchanged, so the index can be shared.
        if (old != null && old.parentID == node.parentID && old.createdAt == node.createdAt) {
            next.childIDsByParent = childIDsByParent
            return next
        }
        // Only update the affected sibling groups when the index has already been built.
        if (childIDsByParent.isInitialized()) {
            var updated = childIDsByParent.value
            if (old != null) {
                // Dropping an emptied group keeps the patched index equal to a fresh build.
                val oldList = updated.getValue(old.parentID) - old.id
                updated = if (oldList.isEmpty()) updated.remove(old.parentID) else updated.put(old.parentID, oldList)
            }
            // Re-sorts with the same order the lazy builder uses.
            val siblings = (updated[node.parentID].orEmpty() + node.id).sortedWith(compareBy({ next.nodes.getValue(it).createdAt }, { it }))
            updated = updated.put(node.parentID, siblings)
            next.childIDsByParent = lazyOf(updated)
        }
        return next
    }

    /**
     * Returns this tree unchanged for an unknown id, a root, or a missing parent. Otherwise the
     * parent keeps its parentID and createdAt, so upsert shares the index.
     */
    fun select(id: String): ConversationTree {
        val node = nodes[id] ?: return this
        val parentID = node.parentID ?: return this
        val parent = nodes[parentID] ?: return this
        return upsert(parent.copy(selectedChildID = id))
    }

    /**
     * Removes the node with [rootedAt] together with all of its descendants. Returns the new tree
     * plus the ids that were removed.
     */
    fun removeSubtree(rootedAt: String): SubtreeRemoval {
        val subjectNode = nodes[rootedAt] ?: return SubtreeRemoval(this, emptySet())
        // Collect the subtree iteratively so a deeply-linear conversation cannot overflow recursion.
        var childIDsByParent = childIDsByParent.value
        val removedIDs = LinkedHashSet<String>()
        val stack = ArrayDeque<String>().apply { addLast(rootedAt) }
        while (stack.isNotEmpty()) {
            val id = stack.removeLast()
            // add returns false for an id already seen, so no node's children are pushed twice.
            if (removedIDs.add(id)) {
                childIDsByParent[id]?.forEach(stack::addLast)
            }
        }
        val builder = nodes.toPersistentMap().builder()
        removedIDs.forEach(builder::remove)
        subjectNode.parentID?.let { parentID ->
            builder[parentID]?.let { parent ->
                if (parent.selectedChildID == rootedAt) builder[parentID] = parent.copy(selectedChildID = null)
            }
        }
        val nextTree = copy(nodes = builder.build())
        // Removed nodes lose their own groups, and the subject leaves its parent's group.
        removedIDs.forEach { id -> childIDsByParent = childIDsByParent.remove(id) }
        childIDsByParent[subjectNode.parentID]?.let { siblings ->
            val filtered = siblings.filterNot(rootedAt::equals)
            childIDsByParent = if (filtered.isEmpty()) childIDsByParent.remove(subjectNode.parentID)
                else childIDsByParent.put(subjectNode.parentID, filtered)
        }
        nextTree.childIDsByParent = lazyOf(childIDsByParent)
        return SubtreeRemoval(nextTree, removedIDs)
    }

    private companion object {
        // Defensive cap on traversal length so a cyclic parent chain can't loop forever.
        const val MAX_PATH_LENGTH: Int = 100000
    }
}

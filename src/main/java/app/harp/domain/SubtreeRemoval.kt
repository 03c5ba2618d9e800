package app.harp.domain

/** Tree left after removing a subtree, with the IDs that were removed. */
data class SubtreeRemoval(val tree: ConversationTree, val removedIDs: Set<String>)

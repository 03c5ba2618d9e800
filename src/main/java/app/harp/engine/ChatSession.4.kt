package app.harp.engine

import app.harp.domain.Conversation
import app.harp.domain.ConversationTree
import app.harp.domain.MessageNode
import app.harp.domain.MessageStatus
import app.harp.domain.ProviderArtifactHistory
import app.harp.domain.ReplyHistory
import app.harp.domain.Role
import app.harp.domain.getReplyVersions
import app.harp.domain.getSelectedReplyRevisionID
import app.harp.enginecore.HistoryLoadMachine
import app.harp.enginecore.ReplyHistoryListMachine
import app.harp.enginecore.ReplyHistoryMachine
import app.harp.enginecore.SessionPhaseMachine
import java.time.Instant
import kotlinx.serialization.SerializationException

class ChatSession private constructor(
    internal val env: AppEnvironment,
    conversation: Conversation,
    tree: ConversationTree,
) {
    var conversation: Conversation = conversation
        private set
    var tree: ConversationTree = tree
        private set

    suspend fun selectReplyHistory(assistant: String, revisionID: String) {
      historyCommand(HistoryLoadMachine.Operation.SELECT_REPLY) {
        if (phase != SessionPhaseMachine.State.Idle) return@historyCommand
        val node = tree.get(assistant) ?: return@historyCommand
        if (node.role != Role.ASSISTANT) return@historyCommand
        val revision = node.getReplyVersions().firstOrNull { it.id == revisionID }
            ?: return@historyCommand
        // Re-selection also runs when the id already matches but the shown parts differ from that
        // revision.
        if (node.getSelectedReplyRevisionID() != revisionID || node.parts != revision.parts) {
          if (!canSelectReplyVersion(assistant)) return@historyCommand
          applyReplyHistory(assistant, ReplyHistoryMachine.Event.Selected(revisionID))
        }
        // Only switch branches once the requested revision actually landed.
        if (tree.get(assistant)?.getSelectedReplyRevisionID() != revisionID) return@historyCommand
        // Apply may be refused, so both id and parts are rechecked before switching branch.
        if (tree.get(assistant)?.parts != revision.parts) return@historyCommand
        selectBranch(assistant)
      }
    }

    suspend fun deleteReplyHistory(
        anchor: String, selections: Set<ReplyHistoryListMachine.Selection>,
    ): ReplyHistoryListMachine.Snapshot? {
      return command {
        // Never mutate over a load in progress.
        if (historyState == HistoryLoadMachine.State.Loading) {
          // Waits for the load to finish; if it does not complete, nothing is deleted.
          if (!awaitCompleteHistory(HistoryLoadMachine.Operation.SELECT_REPLY)) return@command null
        } else if (historyState != HistoryLoadMachine.State.Ready) {
          return@command null
        }
        if (phase != SessionPhaseMachine.State.Idle) return@command null
        val node = tree.get(anchor) ?: return@command null
        if (node.role != Role.ASSISTANT) return@command null

        val snapshot = ReplyHistoryListMachine.snapshotFor(node, tree.children(node.parentID))
        val openState = ReplyHistoryListMachine.State.Browsing(snapshot)
        val allowed = ReplyHistoryListMachine.deletableSelections(openState)
        // Selections outside the deletable set are silently ignored; if nothing remains, the
        // unchanged snapshot is returned.
        val requested = selections.intersect(allowed)
          if (requested.isEmpty()) return@command snapshot

          var nextTree = tree
          val deletedNodeIDs = mutableSetOf<String>()
          val revised = mutableListOf<MessageNode>()
          val parentsToSync = mutableMapOf<String, MessageNode>()
          for ((assistantID, targets) in requested.groupBy { it.messageID }) {
              val current = nextTree.get(assistantID) ?: continue
              if (current.role != Role.ASSISTANT) continue
              val targetIDs = targets.mapTo(HashSet()) { it.revisionID }
              val remaining = current.getReplyVersions().filter { it.id !in targetIDs }

              // Every revision of a non-anchor reply went: drop its whole subtree.
              if (remaining.isEmpty()) {
                  // The anchor node is never removed here, even with no revisions left. It is
                  // skipped, neither deleted nor revised, so the list still has a node to
                  // snapshot.
                  if (assistantID != anchor) {
                      val removal = nextTree.removeSubtree(assistantID)
                      nextTree = removal.tree
                      deletedNodeIDs.addAll(removal.removedIDs)
                      // The parent is read from the tree after removal, so its children are synced
                      // to the post-deletion list.
                      current.parentID?.let { parentID -> nextTree.get(parentID)?.let { parentsToSync[parentID] = it } }
                  }
                  continue
              }

              val selectedID = current.getSelectedReplyRevisionID()
              val replacement = remaining.firstOrNull { it.id == selectedID }
                  ?: remaining.last()
              val selectedWasDeleted = remaining.none { it.id == selectedID }
              val replacementParts = if (selectedWasDeleted) replacement.parts else current.parts
              // History collapses to null only when one revision survives and its parts match what
              // is shown. For example, with revisions a, b, c, deleting b and c while c is
              // selected leaves a shown with no history.
              val history = if (remaining.size == 1 && replacement.parts == replacementParts) null
                  else ReplyHistory(remaining, replacement.id)
              val artifacts = current.providerArtifacts.toMutableMap()
              try {
                current.providerArtifacts.forEach { (provider, encoded) ->
                    val existing = ProviderArtifactHistory.decode(encoded)
                    val versions = existing.versions.toMutableMap()
                    targetIDs.forEach(versions::remove)
                    // If the selected revision was deleted, the artifact follows the replacement's
                    // stored version; otherwise the existing current artifact stays.
                    val active = if (selectedWasDeleted) versions[replacement.id] else existing.current
                    when {
                        // Without history the provider entry holds the bare active artifact rather
                        // than an encoded history, and it is dropped when there is none.
                        history == null && active != null -> artifacts[provider] = active
                        history == null -> artifacts.remove(provider)
                        else -> artifacts[provider] = ProviderArtifactHistory(active, versions).encoded()
                    }
                }
              } catch (error: SerializationException) {
                  env.reportFailure(EngineFailure("delete_reply_history_artifacts", error))
                  emit(Change.Error(error.message ?: "delete_reply_history_artifacts"))
                  // A decode failure aborts the whole deletion before `tree` is reassigned, so no
                  // node in the batch is changed, in memory or in the store.
                  return@command null
              }
              val updated = current.copy(
                  parts = replacementParts, providerArtifacts = artifacts,
                  history = history)
              nextTree = nextTree.upsert(updated)
              revised += updated
          }
          tree = nextTree
          if (deletedNodeIDs.isNotEmpty() || revised.isNotEmpty()) {
              // The conversation is captured before the deferred write so the store receives this
              // exact value.
              conversation = conversation.copy(updatedAt = Instant.now()); val writeConversation = conversation; write("delete_reply_history") {
                  for (id in deletedNodeIDs) env.store.deleteNode(id)
                  for (node in parentsToSync.values) env.store.syncChildren(this@ChatSession.id, node.id, tree.children(node.id).map { it.id })
                  for (node in revised) env.store.upsertNode(this@ChatSession.id, node)
                  env.store.updateConversation(writeConversation)
              }
              emit(Change.Structure)
          }
          val remainingNode = tree.get(anchor) ?: return@command null
          return@command ReplyHistoryListMachine.snapshotFor(remainingNode, tree.children(remainingNode.parentID))
      }
    }

    fun canEditReply(assistant: String): Boolean {
      val node = tree.get(assistant) ?: return false
      return phase == SessionPhaseMachine.State.Idle &&
          node.role == Role.ASSISTANT &&
          !node.isImported &&
          node.status != MessageStatus.STREAMING &&
          node.text.isNotEmpty()
    }

    fun canSelectReplyVersion(assistant: String): Boolean {
      val node = tree.get(assistant) ?: return false
      return phase == SessionPhaseMachine.State.Idle &&
          node.role == Role.ASSISTANT &&
          !node.isImported &&
          node.status != MessageStatus.STREAMING
    }

  private companion object
}

package app.harp.engine

import app.harp.domain.Conversation
import app.harp.domain.ConversationTree
import app.harp.domain.MessageNode
import java.time.Instant

class ChatSession(
    private val env: AppEnvironment,
    private var conversation: Conversation,
    private var tree: ConversationTree,
) {

    /// Saves the user's message without generating an assistant reply and
    /// points the conversation at the leaf below that message.
    private suspend fun appendUserOnly(user: MessageNode) {
        // The first message of an empty conversation stamps it before anything else is saved.
        if (isEmpty()) {
            val snapshot = conversation.copy(updatedAt = Instant.now())
            conversation = snapshot
            write("save_conversation") {
                env.repository.save(snapshot)
            }
        }

        // The node is upserted first so select and leaf below can find it by id.
        tree = tree.upsert(user)
        val parentId = user.parentID
        // A root message has no parent, so nothing is selected and no parent is re-saved.
        if (parentId != null) {
            tree = tree.select(user.id)
            // The parent is read after select so the saved copy matches the tree with the new
            // child selected.
            val parent = tree.get(parentId)
            if (parent != null) {
                write("save_parent_message") {
                    env.repository.save(parent)
                }
            }
        }
        write("save_user_message") {
            env.repository.save(user)
        }

        // touchedAt changes on every append, unlike the one-time updatedAt stamp on an empty
        // conversation.
        val updated = conversation.copy(leafId = tree.leaf(user.id), touchedAt = Instant.now())
        conversation = updated
        write("save_conversation") {
            env.repository.save(updated)
        }
        // Emitted only after every write, so listeners see saved state.
        emit(Change.Structure)
    }

    /// Persists the user's message and starts the assistant reply below it.
    private suspend fun appendUserAndGenerate(
        user: MessageNode,
        attachments: List<PendingAttachment>,
        generation: GenerationContext
    ) {
        // Same first-message stamp as appendUserOnly.
        if (isEmpty()) {
            val snapshot = conversation.copy(updatedAt = Instant.now())
            conversation = snapshot
            write("save_conversation") {
                env.repository.save(snapshot)
            }
        }

        tree = tree.upsert(user)
        val parentId = user.parentID
        if (parentId != null) {
            tree = tree.select(user.id)
            val parent = tree.get(parentId)
            if (parent != null) {
                write("save_parent_message") {
                    env.repository.save(parent)
                }
            }
        }
        write("save_user_message") {
            env.repository.save(user)
        }

        startAssistant(
            after = user,
            attachments = attachments,
            prefixFrom = null,
            generation = generation
        )
    }

}

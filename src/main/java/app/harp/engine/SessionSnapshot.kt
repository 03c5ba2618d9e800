/*
 * Captures one session's conversation, message tree and state-machine states, and answers which
 * assistant messages may be regenerated or continued. Both checks return false for unknown node
 * IDs and for imported nodes.
 */
package app.harp.engine

import app.harp.domain.Conversation
import app.harp.domain.ConversationTree
import app.harp.domain.MessageNode
import app.harp.domain.MessageStatus
import app.harp.domain.Part
import app.harp.domain.Role
import app.harp.enginecore.HistoryLoadMachine
import app.harp.enginecore.ReplyStreamMachine
import app.harp.enginecore.SessionPhaseMachine

data class SessionSnapshot(
    val conversation: Conversation,
    val tree: ConversationTree,
    val phase: SessionPhaseMachine.State,
    val generationState: ReplyStreamMachine.State,
    val supportsPrefixContinuation: Boolean,
    val historyState: HistoryLoadMachine.State = HistoryLoadMachine.State.Ready,
) {
    val visiblePath: List<MessageNode> get() = tree.path(conversation.currentLeafID)

    fun canRegenerate(id: String): Boolean {
        val node = tree[id] ?: return false
        return node.role == Role.ASSISTANT && !node.isImported && phase == SessionPhaseMachine.State.Idle
    }

    /**
     * Continuing is allowed only on the current leaf when it stopped or failed, has text, holds no
     * search, read-link or template parts, and the provider supports prefix continuation; unlike
     * regenerating, the phase is not checked.
     */
    fun canContinue(id: String): Boolean {
        val node = tree[id] ?: return false
        return node.role == Role.ASSISTANT &&
            !node.isImported &&
            id == conversation.currentLeafID &&
            supportsPrefixContinuation &&
            (node.status == MessageStatus.STOPPED || node.status == MessageStatus.FAILED) &&
            node.parts.none { it is Part.Search || it is Part.ReadLink || it is Part.Template } &&
            node.text.isNotEmpty()
    }

    override fun toString(): String =
        "SessionSnapshot(id=${conversation.id}, nodes=${tree.nodes.size})"
}

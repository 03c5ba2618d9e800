package app.harp.importing

import app.harp.domain.Conversation
import app.harp.domain.MessageNode
import app.harp.domain.Role

/**
 * One fully-parsed DeepSeek share page, produced by [DeepSeekHistoryParser].
 *
 * ``skippedFragmentTypes`` lists any fragment types that were dropped rather
 * than guessed at.
 */
data class ImportedConversation(
    val conversation: Conversation,
    val nodes: List<MessageNode>,
    val skippedFragmentTypes: List<String>,
) {
    /**
     * Number of user turns, computed once at construction; zero when there are no nodes.
     */
    val rounds: Int = nodes.count { it.role == Role.USER }

    /** Text of the first user turn, or empty when there is none. */
    val firstQuestion: String = nodes.firstOrNull { it.role == Role.USER }?.text ?: ""

    /** Summarises the nodes by count instead of printing their contents. */
    override fun toString(): String =
        "ImportedConversation(id=${conversation.id}, nodes=${nodes.size}, skippedFragmentTypes=$skippedFragmentTypes)"
}

package app.harp.chat

import app.harp.domain.ConversationOrigin
import app.harp.domain.MessageNode
import app.harp.enginecore.ReplyStreamMachine

/**
 * Everything the message list renders, bundled into one immutable value so
 * it can be handed over without a dozen loose arguments.
 */
internal data class ChatListSnapshot(
    val nodes: List<MessageNode>,
    val origin: ConversationOrigin,
    val generatingID: String?,
    val generationState: ReplyStreamMachine.State,
    val thinkingExpanded: Set<String>,
    val branches: Map<String, BranchInfo>,
    val regenerable: Set<String>,
    val continuable: Set<String>,
    val readingAloudID: String?,
)

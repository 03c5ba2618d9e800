package app.harp.persistence

import app.harp.domain.MessageNode

/** The newest part of a conversation's active path, oldest first, and the conversation's message count. */
data class RecentMessages(val nodes: List<MessageNode>, val totalCount: Int)

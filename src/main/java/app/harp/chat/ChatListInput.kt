package app.harp.chat

import app.harp.chat.cells.MessageListSnapshot
import app.harp.engine.SessionSnapshot
import app.harp.enginecore.ChatHistoryWindowMachine

/** Render-affecting facts for the chat list. */
internal data class ChatListInput(
    val session: SessionSnapshot,
    val thinkingExpanded: Set<String>,
    val readingAloudID: String?,
    val previous: MessageListSnapshot,
    val scroll: RenderScroll,
    val window: ChatHistoryWindowMachine.State = ChatHistoryWindowMachine.State.Recent(session.conversation.currentLeafID),
)

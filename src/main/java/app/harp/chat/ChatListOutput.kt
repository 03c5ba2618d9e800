/*
 * Bundles a message list update with its scroll instruction and history page.
 */
package app.harp.chat

import app.harp.chat.cells.MessageListUpdate
import app.harp.enginecore.ChatHistoryWindowMachine

internal data class ChatListOutput(val update: MessageListUpdate, val scroll: RenderScroll, val page: ChatHistoryWindowMachine.Page)

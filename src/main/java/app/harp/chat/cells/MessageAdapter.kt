/*
 * Message-list contract: replace sets every row, submit applies an update, and onEvent receives
 * cell events.
 */
package app.harp.chat.cells

import app.harp.chat.MessageCellEvent
import app.harp.chat.MessageRow

internal interface MessageAdapter {
    var onEvent: ((MessageCellEvent) -> Unit)?

    val snapshot: MessageListSnapshot

    fun replace(rows: List<MessageRow>)

    fun submit(update: MessageListUpdate)
}

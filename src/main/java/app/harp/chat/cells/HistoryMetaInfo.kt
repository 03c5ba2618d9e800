/*
 * Immutable value pairing a reply-history entry with its preformatted text fields and two
 * selection flags, compared by all seven properties.
 */
package app.harp.chat.cells

import app.harp.enginecore.ReplyHistoryListMachine

internal data class HistoryMetaInfo(
    val entry: ReplyHistoryListMachine.Entry,
    val title: String,
    val shortBadge: String,
    val timestamp: String,
    val excerpt: String,
    val selected: Boolean,
    val selectable: Boolean,
)

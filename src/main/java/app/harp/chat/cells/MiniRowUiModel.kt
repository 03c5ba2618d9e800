package app.harp.chat.cells

import app.harp.enginecore.ReplyHistoryListMachine

/**
 * File-private UI state for one reply history row, one value per flag.
 */
private data class MiniRowUiModel(
    val entryIndex: Int,
    val selection: ReplyHistoryListMachine.Selection,
    val title: String,
    val timestamp: String,
    val excerpt: String,
    val selected: Boolean,
    val selectable: Boolean,
    val isEditing: Boolean,
    val deletable: Boolean,
    val isCheckedForDelete: Boolean,
)

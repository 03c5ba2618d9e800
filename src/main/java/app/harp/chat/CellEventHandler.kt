package app.harp.chat

/**
 * Binds handleCellEvent to this fragment as a message cell callback.
 */
private fun ChatFragment.cellEventHandler(): (MessageCellEvent) -> Unit = { event ->
    handleCellEvent(event)
}

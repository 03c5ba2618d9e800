package app.harp.sidebar

/**
 * Forwards the id to confirmDelete; this class never deletes anything itself.
 */
internal class ConfirmDeleteAction(
    private val receiver: SidebarFragment,
) : (String) -> Unit {
    override fun invoke(id: String) = receiver.confirmDelete(id)
}

package app.harp.sidebar

/**
 * Zero-argument callback that forwards each call to the fragment's enterSelection.
 */
internal class EnterSelectionAction(
    private val receiver: SidebarFragment,
) : () -> Unit {
    override fun invoke() = receiver.enterSelection()
}

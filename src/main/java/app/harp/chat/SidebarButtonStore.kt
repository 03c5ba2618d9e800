package app.harp.chat

// No-op store: both arguments are ignored.
private val sidebarButtonStore: (Nothing, (SidebarButtonMachine.Event) -> Unit) -> Unit = { _, _ -> }

/*
 * Closed set of chat tool items: a source count or a link label.
 */
package app.harp.chat

internal sealed interface ToolItem {
    data class Sources(val count: Int) : ToolItem
    data class ReadLink(val label: String) : ToolItem
}

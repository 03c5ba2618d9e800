/*
 * Classifies paragraphs as body, heading by level, list item by depth and marker, or quote by
 * depth.
 */
package app.harp.rendering.model

sealed interface ParagraphKind {
    data object Body : ParagraphKind
    data class Heading(val level: Int) : ParagraphKind
    data class ListItem(val depth: Int, val marker: String) : ParagraphKind
    data class Quote(val depth: Int) : ParagraphKind
}

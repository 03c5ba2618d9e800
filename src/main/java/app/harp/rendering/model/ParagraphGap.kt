/*
 * Enumerates two gap kinds, Paragraph and List, with no data.
 */
package app.harp.rendering.model

enum class ParagraphGap { Paragraph, List }

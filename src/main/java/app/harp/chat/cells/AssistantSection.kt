/*
 * Names the assistant row parts that CellDiffPayloads compares one by one.
 */
package app.harp.chat.cells

enum class AssistantSection {
    Body,
    Thinking,
    Tools,
    Generation,
    Notices,
    Actions,
    Branch,
}

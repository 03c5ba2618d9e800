/*
 * Gathers factories for the chat screen's message adapter and sheets. It also routes source
 * lookups to SourcesRouter, so callers reach these pieces through one object.
 */
package app.harp.chat.cells

import android.content.Context
import app.harp.chat.MessageRow
import app.harp.domain.SearchResult
import app.harp.enginecore.ChatFontSizeMachine
import java.io.File

/** Cell and sheet factories for the chat screen. */
internal object ChatCells {
    /**
     * The defaults use ChatFontSizeMachine.initialState for the font and resolve every attachment
     * name to null.
     */
    fun adapter(
        context: Context,
        fontSetting: () -> ChatFontSizeMachine.State = { ChatFontSizeMachine.initialState },
        attachmentFile: (String) -> File? = { null },
    ): ChatMessageAdapter = ChatMessageAdapter(context, fontSetting, attachmentFile)

    fun sourcesDestination(row: MessageRow.Assistant, citationIndex: Int?): SourcesDestination =
        SourcesRouter.destination(row, citationIndex)

    fun sourcesSheet(results: List<SearchResult>, highlightURL: String?): SourcesSheet =
        SourcesSheet.newInstance(results, highlightURL)

    fun selectTextSheet(text: String): SelectTextSheet = SelectTextSheet.newInstance(text)
}

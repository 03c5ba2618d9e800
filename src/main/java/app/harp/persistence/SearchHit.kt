package app.harp.persistence

/** One search result: a title hit carries an empty [messageID]; a message hit a snippet of its text. */
data class SearchHit(val conversationID: String, val messageID: String, val snippet: String)

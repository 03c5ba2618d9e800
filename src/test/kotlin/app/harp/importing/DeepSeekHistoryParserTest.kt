/*
 * Checks DeepSeekHistoryParser.parseShare, which turns the JSON of a shared conversation into an
 * imported conversation tree with parts, statuses and a provider artifact. One share covers user
 * and assistant messages with file, thinking, read-link and response fragments. The failure cases
 * map the envelope's code and shape to ImportError values. The failure helper returns the thrown
 * ImportError, or null when nothing of that type is thrown.
 */
package app.harp.importing

import app.harp.domain.ConversationOrigin
import app.harp.domain.MessageStatus
import app.harp.domain.Part
import app.harp.domain.ProviderID
import app.harp.domain.Role
import app.harp.domain.get
import app.harp.domain.parseJson
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DeepSeekHistoryParserTest {
    private val url = "https://chat.deepseek.com/share/abc123"

    /**
     * trimIndent strips the raw strings' indentation before the bytes are parsed, and the share
     * url is passed in as the conversation's origin.
     */
    private fun parse(json: String) = DeepSeekHistoryParser.parseShare(json.trimIndent().toByteArray(), url)

    private fun failure(json: String): ImportError? =
        runCatching { parse(json) }.exceptionOrNull() as? ImportError

    @Test fun shareBecomesAConversationTree() {
        val imported = parse(
            """
            {"code": 0, "data": {"biz_data": {"title": "Rust lifetimes", "messages": [
              {"message_id": 1, "parent_id": null, "role": "USER", "status": "FINISHED", "inserted_at": 1700000000.5,
               "fragments": [{"type": "REQUEST", "content": "Explain lifetimes"},
                             {"type": "FILE", "files": [{"file_name": "main.rs", "file_size": 120, "is_image": false}]}]},
              {"message_id": 2, "parent_id": 1, "role": "ASSISTANT", "status": "FINISHED", "inserted_at": 1700000010, "model": "deepseek-chat",
               "fragments": [{"type": "THINK", "content": "User wants basics", "elapsed_secs": 3.5},
                             {"type": "READ_LINK", "results": [{"url": "https://doc.rust-lang.org/book/", "title": "The Book", "signature": "sig-1"}]},
                             {"type": "RESPONSE", "content": "A lifetime "},
                             {"type": "RESPONSE", "content": "is a scope."}]}
            ]}}}
            """,
        )
        val conversation = imported.conversation
        assertEquals("Rust lifetimes", conversation.title)
        assertEquals(ConversationOrigin.SharedLink(url), conversation.origin)
        val (question, answer) = imported.nodes
        // With a single branch, the assistant reply is the current leaf.
        assertEquals(answer.id, conversation.currentLeafID)
        assertEquals(listOf(Role.USER, Role.ASSISTANT), imported.nodes.map { it.role })
        // message_id and parent_id become node ids and parent links, and the first message has no
        // parent.
        assertNull(question.parentID)
        assertEquals(question.id, answer.parentID)
        // A FILE fragment becomes an Attachment with an empty id, a generic binary mime type, the
        // file name and the declared size.
        assertEquals(listOf(Part.Text("Explain lifetimes"), Part.Attachment("", "main.rs", "application/octet-stream", 120)), question.parts)
        // THINK keeps its elapsed seconds, READ_LINK keeps url and title but not its signature,
        // and the two RESPONSE fragments are joined into one Text.
        assertEquals(
            listOf(
                Part.Thinking("User wants basics", durationSeconds = 3.5),
                Part.ReadLink("https://doc.rust-lang.org/book/", "The Book"),
                Part.Text("A lifetime is a scope."),
            ),
            answer.parts,
        )
        assertEquals(MessageStatus.FINISHED, answer.status)
        // The read-link replay blocks are kept as the provider's artifact.
        val artifact = parseJson(answer.artifact(ProviderID.deepseek)!!)
        assertTrue(artifact["hasServerTools"]!!.jsonPrimitive.boolean)
        // One question with one reply counts as one round.
        assertEquals(1, imported.rounds)
    }

    @Test fun brokenSharesFailWithTheirReason() {
        // Code 40003 in the envelope is reported as NotFound.
        assertEquals(ImportError.NotFound, failure("""{"code": 40003, "msg": "share not found", "data": null}"""))
        // A missing biz_data object and a biz_data without messages share one reason.
        assertEquals(ImportError.UnexpectedFormat("missing_biz_data"), failure("""{"code": 0, "data": {"title": "x"}}"""))
        assertEquals(ImportError.UnexpectedFormat("missing_biz_data"), failure("""{"code": 0, "data": {"biz_data": {"title": "x"}}}"""))
        // A body that is not JSON fails with not_json.
        assertEquals(ImportError.UnexpectedFormat("not_json"), failure("<html>rate limited</html>"))
        // An empty messages array is Empty rather than a format error.
        assertEquals(ImportError.Empty, failure("""{"code": 0, "data": {"biz_data": {"messages": []}}}"""))
    }
}

package app.harp.deepseek

import app.harp.openaicompat.SSEEvent
import app.harp.statekit.Transition
import org.junit.Assert.assertEquals
import org.junit.Test

/** The pieces the built-in stream rests on: byte-level SSE framing and the leading-tag filter. */
class DeepSeekStreamTest {
    @Test fun `SSE decoder frames events across CRLF, UTF-8 and buffer splits`() {
        val body = "event: a\r\ndata: {\"t\":\"h\u00e9\"}\r\n\r\n: note\ndata: one\ndata: two\n\ndata: tail".toByteArray()
        val decoder = SSEDecoder()
        val events = mutableListOf<SSEEvent>()
        val reused = ByteArray(3)
        // Three bytes at a time through one reused array: splits land inside "\r\n" and inside "é".
        for (start in body.indices step 3) {
            val n = minOf(3, body.size - start)
            body.copyInto(reused, 0, start, start + n)
            events += decoder.push(if (n == 3) reused else reused.copyOf(n))
        }
        events += decoder.end()
        assertEquals(
            listOf(SSEEvent("a", "{\"t\":\"h\u00e9\"}"), SSEEvent("message", "one\ntwo"), SSEEvent("message", "tail")),
            events,
        )
    }

    private fun filter(vararg chunks: String): String {
        var state: ProtocolTagFilterMachine.State = ProtocolTagFilterMachine.State.Leading("", false)
        val out = StringBuilder()
        for (event in chunks.map { ProtocolTagFilterMachine.Event.Push(it) } + ProtocolTagFilterMachine.Event.Finish) {
            val move = ProtocolTagFilterMachine.transition(state, event) as Transition.Move
            state = move.state
            move.effects.forEach { out.append((it as ProtocolTagFilterMachine.Effect.Emit).text) }
        }
        return out.toString()
    }

    @Test fun `tag filter strips leading protocol blocks split across chunks and keeps ordinary text`() {
        assertEquals("Hello", filter("<ds_saf", "ety level=\"low\">ok</ds_sa", "fety>Sa", "fe\nHello"))
        assertEquals("Found it", filter("<search_results>a", "b</search_results>", "<DSML|call/>Found it"))
        // A word that only starts like the verdict, and tags later in the text, stay.
        assertEquals("Safety first", filter("<ds_safety>x</ds_safety>", "Safety first"))
        assertEquals("Use <b>bold</b>", filter("Use <b>", "bold</b>"))
    }
}

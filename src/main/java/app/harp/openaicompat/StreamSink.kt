/*
 * Turns incremental thinking and text chunks into an ordered event list. A block opens on its
 * first chunk, and the other kind is closed first, so thinking and text blocks never overlap.
 * Callers feed it through start, thinking, text and stop, then take each batch with drain, which
 * empties the buffer.
 */
package app.harp.openaicompat

import app.harp.providerkit.StopReason
import app.harp.providerkit.StreamEvent

/** Accumulates stream events while enforcing start, one-stop, and block ordering invariants. */
class StreamSink {
    private val out = mutableListOf<StreamEvent>()
    private var started = false
    private var textOpen = false
    private var thinkingOpen = false
    var stopReason: StopReason? = null
        private set
    val stopped: Boolean get() = stopReason != null

    fun start(id: String, model: String) {
        // Repeat calls add nothing, so only one Started is emitted.
        if (started) return
        started = true
        out += StreamEvent.Started(id, model)
    }

    fun thinking(text: String) {
        if (text.isEmpty()) return
        closeText()
        if (!thinkingOpen) {
            thinkingOpen = true
            out += StreamEvent.ThinkingStarted
        }
        out += StreamEvent.ThinkingDelta(text)
    }

    fun text(text: String) {
        if (text.isEmpty()) return
        closeThinking()
        if (!textOpen) {
            textOpen = true
            out += StreamEvent.TextStarted
        }
        out += StreamEvent.TextDelta(text)
    }

    fun closeText() {
        if (!textOpen) return
        textOpen = false
        out += StreamEvent.TextEnded
    }

    fun closeThinking() {
        if (!thinkingOpen) return
        thinkingOpen = false
        out += StreamEvent.ThinkingEnded
    }

    fun stop(reason: StopReason) {
        if (stopped) return
        // Open blocks end before Stopped is added. A second stop is ignored and keeps the first
        // reason.
        closeText()
        closeThinking()
        stopReason = reason
        out += StreamEvent.Stopped(reason)
    }

    fun drain(): List<StreamEvent> =
        if (out.isEmpty()) {
            emptyList()
        } else {
            out.toList().also { out.clear() }
        }
}

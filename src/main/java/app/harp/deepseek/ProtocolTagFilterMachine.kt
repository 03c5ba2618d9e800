/*
 * Removes protocol blocks from the start of a streamed text turn and passes everything after them
 * through unchanged. Each Push runs a loop of stepPush calls. Every step returns the next state,
 * the text to emit and an unconsumed remainder, which is fed back in under the new state. Leading
 * buffers text until an opening tag is matched or ruled out. InsideTag gathers a block until its
 * closing tag, and PostSafetyVerdict swallows a verdict word after a safety block. Once ordinary
 * text appears, Passthrough forwards every later chunk as is, and Finish flushes whatever is still
 * buffered. Callers must pass each returned state into the next transition.
 */
package app.harp.deepseek

import app.harp.domain.isSwiftWhitespace
import app.harp.statekit.StateMachine
import app.harp.statekit.Transition

/**
 * Pure state machine that streams a DeepSeek text turn and strips internal
 * protocol tags from the start of it.
 *
 * Strips:
 *  1. Leading `<ds_safety …>…</ds_safety>` safety classifier blocks and the
 *     `Safe` / `Unsafe` verdict word that follows them.
 *  2. Leading `<search_results …>…</search_results>` web-search blocks (dropped).
 *  3. Leading `<DSML|…>…</DSML|…>` and self-closing `<DSML|…/>` tool-call blocks (dropped).
 *
 * Pure: no `Android`, no Log, deterministic. Effects are the `emit` payload.
 */
object ProtocolTagFilterMachine : StateMachine<
    ProtocolTagFilterMachine.State,
    ProtocolTagFilterMachine.Event,
    ProtocolTagFilterMachine.Effect,
    > {
    /**
     * Limit on a tag block that has no closing tag yet. Past it, the whole buffer, opening header
     * included, is emitted and filtering stops.
     */
    const val MAX_BUFFERED_CHARS = 131_072
    private const val DSML_PREFIX = "<DSML|"
    // Longest unmatched prefix buffered while waiting for an opening tag to complete.
    private const val MAX_OPENING_HEADER_CHARS = 512

    sealed interface Event {
        data class Push(val text: String) : Event
        data object Finish : Event
    }

    sealed interface Effect {
        data class Emit(val text: String) : Effect
    }

    enum class TagKind {
        DS_SAFETY,
        DSML,
        SEARCH_RESULTS,
    }

    sealed interface State {
        data object Passthrough : State
        /**
         * The buffer holds undecided text. strippedAnyTag becomes true after one block has been
         * removed, and from then on whitespace before the next content is dropped instead of kept.
         */
        data class Leading(val buffer: String, val strippedAnyTag: Boolean) : State
        /**
         * The buffer starts with the opening header up to its '>', and searchStartOffset is the
         * header's length. The closing search skips the header but rescans the whole body on each
         * chunk, so a closing tag split across chunks is still found.
         */
        data class InsideTag(
            val kind: TagKind,
            val buffer: String,
            val searchStartOffset: Int,
            val closingTag: String,
        ) : State
        /**
         * Holds a partial verdict word, such as "Un", until the next characters show whether a
         * whole word ends there.
         */
        data class PostSafetyVerdict(val buffer: String) : State
    }

    override fun transition(
        state: State,
        event: Event,
    ): Transition<State, Effect> = when (event) {
        is Event.Push -> pushTransition(state, event.text)
        Event.Finish -> finishTransition(state)
    }

    private fun pushTransition(
        state: State,
        chunk: String,
    ): Transition<State, Effect> {
        // An empty chunk keeps the state and emits nothing.
        if (chunk.isEmpty()) return Transition.Move(state)
        val out = StringBuilder()
        var cur = state
        var input = chunk
        // Example "<ds_safety>x</ds_safety> Safe Hi": Leading matches the header, and InsideTag
        // finds the close with remainder " Safe Hi". PostSafetyVerdict strips "Safe" and leaves "
        // Hi", then Leading drops the space and emits "Hi".
        while (input.isNotEmpty()) {
            val step = stepPush(input, cur)
            cur = step.next
            out.append(step.emitted)
            input = step.remainder
        }
        // All text emitted during one push is merged into a single Emit.
        val effects: List<Effect> = if (out.isEmpty()) emptyList() else listOf(Effect.Emit(out.toString()))
        return Transition.Move(cur, effects)
    }

    private fun finishTransition(state: State): Transition<State, Effect> = when (state) {
        State.Passthrough -> Transition.Move(State.Passthrough)
        is State.Leading ->
            if (state.strippedAnyTag && state.buffer.all { it.isSwiftWhitespace() }) {
                Transition.Move(State.Passthrough)
            } else {
                Transition.Move(
                    State.Passthrough,
                    if (state.buffer.isEmpty()) emptyList() else listOf(Effect.Emit(state.buffer)),
                )
            }
        // No closing tag arrived; the buffered tag content is dropped.
        is State.InsideTag -> Transition.Move(State.Passthrough)
        is State.PostSafetyVerdict -> {
            // A lone full verdict is dropped, but a partial word left at the end, such as "Saf",
            // is emitted.
            val tail = dropLeadingWhitespace(state.buffer)
            val effects: List<Effect> =
                if (tail.isEmpty() || tail == "Safe" || tail == "Unsafe") {
                    emptyList()
                } else {
                    listOf(Effect.Emit(tail))
                }
            Transition.Move(State.Passthrough, effects)
        }
    }

    private fun stepPush(
        chunk: String,
        state: State,
    ): StepResult = when (state) {
        // The whole chunk is emitted with an empty remainder, which ends the loop.
        State.Passthrough -> StepResult(state, emitted = chunk)
        is State.Leading -> stepLeading(state.buffer + chunk, state.strippedAnyTag)
        is State.InsideTag -> stepInsideTag(state, chunk)
        is State.PostSafetyVerdict -> stepPostSafetyVerdict(state.buffer + chunk)
    }

    private fun stepInsideTag(
        state: State.InsideTag,
        chunk: String,
    ): StepResult {
        val search = state.buffer + chunk
        val start = minOf(state.searchStartOffset, search.length)
        val closeRange = search.indexOf(state.closingTag, startIndex = start)
        when {
            closeRange >= 0 -> {
                // Text after the closing tag is handed back as the remainder and processed in the
                // new state within the same push.
                val remainder = search.substring(closeRange + state.closingTag.length)
                return if (state.kind == TagKind.DS_SAFETY) {
                    StepResult(
                        next = State.PostSafetyVerdict(""),
                        remainder = remainder,
                    )
                } else {
                    StepResult(
                        next = State.Leading("", strippedAnyTag = true),
                        remainder = remainder,
                    )
                }
            }
            else -> {
                // The emitted text includes the opening header, so nothing is lost when filtering
                // is abandoned.
                if (search.length > MAX_BUFFERED_CHARS) {
                    return StepResult(State.Passthrough, emitted = search)
                }
                return StepResult(
                    next = state.copy(buffer = search),
                )
            }
        }
    }

    private fun stepLeading(
        raw: String,
        strippedAnyTag: Boolean,
    ): StepResult {
        val trimmed = dropLeadingWhitespace(raw)
        if (trimmed.isEmpty()) {
            // Whitespace past 512 chars is discarded if a block was already stripped. Otherwise it
            // is emitted and filtering stops.
            if (raw.length > MAX_OPENING_HEADER_CHARS) {
                return if (strippedAnyTag) {
                    StepResult(State.Leading("", strippedAnyTag = true))
                } else {
                    StepResult(State.Passthrough, emitted = raw)
                }
            }
            return StepResult(
                next = State.Leading(if (strippedAnyTag) "" else raw, strippedAnyTag = strippedAnyTag),
            )
        }
        // Before any block is stripped, leading whitespace stays in the output. Afterwards it is
        // removed.
        val normalized = if (strippedAnyTag) trimmed else raw

        if (trimmed.first() != '<') {
            return StepResult(State.Passthrough, emitted = normalized)
        }

        when (val match = matchOpeningTag(trimmed)) {
            is OpeningMatch.Matched -> {
                // An empty closing tag marks a self-closing DSML tag, so there is no body to wait
                // for.
                if (match.closingTag.isEmpty()) {
                    return StepResult(
                        next = State.Leading("", strippedAnyTag = true),
                        remainder = match.remainder,
                    )
                }
                val prefixRange = trimmed.substring(0, match.searchStartOffset)
                return StepResult(
                    next = State.InsideTag(
                        kind = match.kind,
                        buffer = prefixRange,
                        searchStartOffset = match.searchStartOffset,
                        closingTag = match.closingTag,
                    ),
                    remainder = match.remainder,
                )
            }
            OpeningMatch.NeedMore -> {
                // An opening header that stays incomplete past 512 chars is given up on and
                // emitted.
                if (trimmed.length > MAX_OPENING_HEADER_CHARS) {
                    return StepResult(State.Passthrough, emitted = normalized)
                }
                return StepResult(State.Leading(normalized, strippedAnyTag = strippedAnyTag))
            }
            // Text starting with '<' that is no known tag, such as "<b>", is treated as content.
            OpeningMatch.NotAMatch -> return StepResult(State.Passthrough, emitted = normalized)
        }
    }

    private fun stepPostSafetyVerdict(raw: String): StepResult {
        val trimmed = dropLeadingWhitespace(raw)
        if (trimmed.isEmpty()) return StepResult(State.PostSafetyVerdict(""))

        val verdicts = listOf("Unsafe", "Safe")
        // Waits on a full word, since the next char decides whether it is a verdict ("Safe Hi") or
        // part of a longer word ("Safety"). Also waits on a proper prefix such as "Uns".
        if (trimmed == "Safe" || trimmed == "Unsafe" ||
            (trimmed.length < 4 && "Safe".startsWith(trimmed)) ||
            (trimmed.length < 6 && "Unsafe".startsWith(trimmed))
        ) {
            return StepResult(State.PostSafetyVerdict(trimmed))
        }
        for (verdict in verdicts) {
            if (trimmed.startsWith(verdict)) {
                val after = trimmed.substring(verdict.length)
                val first = after.firstOrNull()
                // If the word goes on with an identifier char, as in "Safety first", nothing is
                // stripped and the whole text returns to Leading.
                if (first != null && first.isASCIIIdentifierChar()) {
                    return StepResult(
                        State.Leading("", strippedAnyTag = true),
                        remainder = trimmed,
                    )
                }
                return StepResult(
                    State.Leading("", strippedAnyTag = true),
                    remainder = after,
                )
            }
        }
        // Text not starting with a verdict is passed to Leading unchanged.
        return StepResult(
            State.Leading("", strippedAnyTag = true),
            remainder = trimmed,
        )
    }

    private fun matchOpeningTag(trimmed: String): OpeningMatch {
        for (tag in STANDARD_TAGS) {
            // Example: "<" or "<ds_" could still grow into the prefix, so more input is needed.
            if (trimmed.length < tag.prefix.length && tag.prefix.startsWith(trimmed)) {
                return OpeningMatch.NeedMore
            }
            // The char after the prefix is not known yet, so whether the name ends here is
            // undecided.
            if (trimmed == tag.prefix) return OpeningMatch.NeedMore
            if (trimmed.startsWith(tag.prefix)) {
                val afterPrefix = tag.prefix.length
                val next = trimmed[afterPrefix]
                // The prefix must be followed by '>' or whitespace. "<ds_safetyX" is not this tag,
                // while "<ds_safety id=1>" is.
                if (next != '>' && !next.isSwiftWhitespace()) {
                    return OpeningMatch.NotAMatch
                }
                val close = trimmed.indexOf('>', startIndex = afterPrefix)
                if (close < 0) return OpeningMatch.NeedMore
                return OpeningMatch.Matched(
                    kind = tag.kind,
                    searchStartOffset = close + 1,
                    closingTag = tag.closing,
                    remainder = trimmed.substring(close + 1),
                )
            }
        }

        // Checked only after STANDARD_TAGS, which are tried in list order.
        if (trimmed.length < DSML_PREFIX.length && DSML_PREFIX.startsWith(trimmed)) {
            return OpeningMatch.NeedMore
        }
        if (trimmed.startsWith(DSML_PREFIX)) {
            val close = trimmed.indexOf('>', startIndex = DSML_PREFIX.length)
            if (close < 0) return OpeningMatch.NeedMore
            var name = trimmed.substring(DSML_PREFIX.length, close)
            // A '/' just before '>' makes the tag self-closing, as in "<DSML|invoke name=x/>".
            val detectSelfClosing = name.lastOrNull() == '/'
            // The name is cut at its first whitespace or '/', which drops any attributes.
            for (index in name.indices) {
                val ch = name[index]
                if (ch.isSwiftWhitespace() || ch == '/') {
                    name = name.substring(0, index)
                    break
                }
            }
            val remainderAfter = trimmed.substring(close + 1)
            if (detectSelfClosing) {
                return OpeningMatch.Matched(
                    kind = TagKind.DSML,
                    searchStartOffset = 0,
                    closingTag = "",
                    remainder = remainderAfter,
                )
            }
            // "<DSML|calls a=1>" waits for "</DSML|calls>", while "<DSML|>" waits for "</DSML>".
            val closing = if (name.isEmpty()) "</DSML>" else "</DSML|$name>"
            return OpeningMatch.Matched(
                kind = TagKind.DSML,
                searchStartOffset = close + 1,
                closingTag = closing,
                remainder = remainderAfter,
            )
        }
        return OpeningMatch.NotAMatch
    }

    // --- Parsing helpers --------------------------------------------------

    private class StandardTag(
        val prefix: String,
        val kind: TagKind,
        val closing: String,
    )

    private val STANDARD_TAGS: List<StandardTag> = listOf(
        StandardTag("<ds_safety", TagKind.DS_SAFETY, "</ds_safety>"),
        StandardTag("<search_results", TagKind.SEARCH_RESULTS, "</search_results>"),
    )

    private sealed interface OpeningMatch {
        data class Matched(
            val kind: TagKind,
            val searchStartOffset: Int,
            val closingTag: String,
            val remainder: String,
        ) : OpeningMatch
        data object NeedMore : OpeningMatch
        data object NotAMatch : OpeningMatch
    }

    /**
     * Text in emitted goes to the output. The remainder is fed back into the push loop under the
     * next state, and an empty remainder ends the loop.
     */
    private class StepResult(
        val next: State,
        val emitted: String = "",
        val remainder: String = "",
    )

    /**
     * Returns an empty string when every char is whitespace under isSwiftWhitespace.
     */
    private fun dropLeadingWhitespace(string: String): String {
        var i = 0
        while (i < string.length) {
            if (!string[i].isSwiftWhitespace()) return string.substring(i)
            i++
        }
        return ""
    }

    /**
     * Only ASCII letters, digits and '_' count, so a non-ASCII letter after a verdict does not
     * stop the verdict from being stripped.
     */
    private fun Char.isASCIIIdentifierChar(): Boolean =
        code <= 0x7F && (isLetterOrDigit() || this == '_')

}

package app.harp.enginecore

import app.harp.domain.Citation
import app.harp.domain.Part
import app.harp.domain.TemplateKind
import app.harp.domain.isSwiftBlank
import app.harp.domain.trimSwift
import app.harp.providerkit.ServerToolActivity
import app.harp.providerkit.StreamEvent
import java.time.Duration
import java.time.Instant
import kotlin.math.max
import kotlin.math.roundToLong

/**
 * Folds one turn's ordered [StreamEvent]s into the Part model:
 *
 * - text/thinking **coalesce**: consecutive deltas extend the trailing part
 *   instead of opening a new one; a section opener opens a part only
 *   when the trailing part isn't already one of its kind;
 * - citations append `[^N]` markers to the live text part;
 * - server-tool activity appends/updates Search/ReadLink parts;
 * - thinking duration = max(1, rounded interval since the section
 *   opener) seconds;
 * - template notes append via [appendTemplate].
 *
 * Citation numbering is raw provider order: a new URL gets the next number.
 */
public class ReplyAccumulator(
    existing: List<Part> = emptyList(),
    existingArtifacts: ByteArray? = null,
) {
    public var parts: List<Part> = existing
        private set

    /** Latest payload from an artifacts event. */
    public var artifacts: ByteArray? = existingArtifacts
        private set

    /**
     * Joins the plain text of every part with no separator. Parts without plain text add nothing.
     */
    public val text: String get() = parts.mapNotNull { it.plainText }.joinToString("")
    public val trimmedText: String get() = text.trimSwift()

    public var model: String? = null
        private set
    public var title: String? = null
        private set

    /**
     * Seeded from the existing parts so numbering continues a resumed reply. With two URLs already
     * cited, the next new URL gets 3.
     */
    private val citationIndex = mutableMapOf<String, Int>().also { map ->
        parts.forEach { part ->
            if (part is Part.Text) part.citations.forEach { map[it.url] = it.index }
        }
    }
    private var thinkingStartedAt: Instant? = null
    private var pendingSearchQueries: List<String> = emptyList()

    /** True when the trimmed text is not empty. */
    public val hasMeaningfulText: Boolean get() = trimmedText.isNotEmpty()

    public fun apply(event: StreamEvent, now: Instant = Instant.now()) {
        when (event) {
            is StreamEvent.Started -> if (event.model.isNotEmpty()) model = event.model
            is StreamEvent.ThinkingStarted -> {
                thinkingStartedAt = now
                parts = parts + Part.Thinking("", null)
            }
            is StreamEvent.ThinkingDelta -> {
                // Coalesce onto the trailing thinking part, otherwise open a new one.
                val last = parts.lastOrNull()
                if (last is Part.Thinking) {
                    parts = parts.dropLast(1) + Part.Thinking(last.text + event.text, last.durationSeconds)
                } else {
                    parts = parts + Part.Thinking(event.text, null)
                }
            }
            is StreamEvent.ThinkingEnded -> {
                finishThinking(now)
                // Cleared after timing, so a later Stopped event does not time another part from
                // this start.
                thinkingStartedAt = null
            }
            is StreamEvent.Stopped -> finishThinking(now) // abruptly stopped mid-think
            StreamEvent.TextStarted -> {
                // Opens a part only when needed, so the deltas that follow extend the same text
                // part.
                if (parts.lastOrNull() !is Part.Text) parts = parts + Part.Text("")
            }
            is StreamEvent.TextDelta -> {
                val last = parts.lastOrNull()
                if (last is Part.Text) {
                    parts = parts.dropLast(1) + last.copy(text = last.text + event.text)
                } else {
                    parts = parts + Part.Text(event.text)
                }
            }
            is StreamEvent.CitationEvent -> applyCitation(event.citation)
            StreamEvent.TextEnded -> Unit
            is StreamEvent.Tool -> applyTool(event.activity)
            is StreamEvent.Artifacts -> artifacts = event.bytes
            is StreamEvent.Title -> title = event.text
        }
    }

    /**
     * Turn-end settle: with a [refused] verdict every text and thinking part
     * is dropped; otherwise blank text/thinking parts are dropped. Other
     * parts are kept.
     */
    public fun settle(refused: Boolean) {
        parts = parts.filterNot { part ->
            when (part) {
                is Part.Text -> refused || part.text.isSwiftBlank()
                is Part.Thinking -> refused || part.text.isSwiftBlank()
                else -> false
            }
        }
    }

    /** Appends a template note part. */
    public fun appendTemplate(kind: TemplateKind, text: String) {
        parts = parts + Part.Template(kind, text)
    }

    // --- Behaviors ----------------------------------------------------------------------

    private fun applyCitation(citation: Citation) {
        // New URLs get the next number; repeats reuse theirs.
        val index = citationIndex.getOrPut(citation.url) { citationIndex.size + 1 }
        val last = parts.lastOrNull()
        // The number is taken before this check, so a citation with no trailing text part still
        // uses one up.
        if (last is Part.Text) {
            val stored = Citation(index = index, url = citation.url, title = citation.title)
            parts = parts.dropLast(1) + last.copy(
                text = last.text + "[^$index]",
                citations = if (stored in last.citations) last.citations else last.citations + stored,
            )
        }
    }

    private fun applyTool(activity: ServerToolActivity) {
        when (activity) {
            is ServerToolActivity.Searching -> {
                // Kept so results that arrive with no Search part in the list can still show their
                // queries.
                pendingSearchQueries = activity.queries
                // Queries without results yet.
                parts = parts + Part.Search(queries = activity.queries, results = emptyList())
            }
            is ServerToolActivity.SearchResults -> {
                // Results attach to the most recent Search part, even if other parts have come
                // after it.
                val i = parts.indexOfLast { it is Part.Search }
                if (i >= 0) {
                    val part = parts[i] as Part.Search
                    val list = parts.toMutableList()
                    list[i] = part.copy(results = part.results + activity.results)
                    parts = list
                } else {
                    // Search-results without a preceding searching event:
                    // reconstruct from the carried queries.
                    parts = parts + Part.Search(queries = pendingSearchQueries, results = activity.results)
                }
            }
            is ServerToolActivity.OpeningPage ->
                parts = parts + Part.ReadLink(url = activity.url, title = null)
            is ServerToolActivity.ReadingLink ->
                parts = parts + Part.ReadLink(url = activity.url, title = null)
            is ServerToolActivity.ReadLinkDone -> {
                // Only the latest link part with this URL gets the title. A URL never announced
                // gets a new part here.
                val i = parts.indexOfLast { it is Part.ReadLink && it.url == activity.url }
                if (i >= 0) {
                    val list = parts.toMutableList()
                    list[i] = Part.ReadLink(url = activity.url, title = activity.title)
                    parts = list
                } else {
                    parts = parts + Part.ReadLink(url = activity.url, title = activity.title)
                }
            }
            is ServerToolActivity.Failed -> Unit
        }
    }

    private fun finishThinking(now: Instant) {
        val last = parts.lastOrNull()
        thinkingStartedAt?.let { started ->
            if (last is Part.Thinking && last.durationSeconds == null) {
                // Elapsed time runs from the latest thinking opener to now. The result is rounded
                // to whole seconds with a floor of 1, so 0.4 s gives 1 and 2.6 s gives 3.
                val elapsed = Duration.between(started, now).toNanos() / 1e9
                val seconds = max(1.0, elapsed.roundToLong().toDouble())
                parts = parts.dropLast(1) + Part.Thinking(last.text, seconds)
            }
        }
    }
}

/*
 * Builds the streaming chat request body for the provider's API from a ChatRequest. body first
 * resolves the thinking effort against the model list and checks whether the model gets
 * server-side features. Models with these features get reminder messages, the read-URL and
 * web-search tools, and a title request. Models without them get their groundings inlined as text
 * into the last user turn instead. Each turn then becomes a message through message, with images
 * stripped when the model rejects them. needsFilesBeta scans a built body for file-sourced blocks,
 * and userTextForURLDetection with READ_URL_PATTERN decides whether the read-URL tool is offered.
 */
package app.harp.deepseek

import app.harp.domain.ThinkingEffort
import app.harp.domain.get
import app.harp.domain.array
import app.harp.domain.string
import app.harp.domain.isSwiftBlank
import app.harp.domain.trimSwift
import app.harp.providerkit.ChatRequest
import app.harp.providerkit.ContextTurn
import app.harp.providerkit.Grounding
import app.harp.providerkit.ModelInfo
import app.harp.providerkit.SafetyCheckLevel
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object DeepSeekRequestBuilder {
    /**
     * Fallback "system" value, used when request.systemPrompt is null or empty after trimming.
     */
    const val SYSTEM_PROMPT: String = "\u8be5\u52a9\u624b\u4e3aDeepSeek\uff0c\u7531\u6df1\u5ea6\u6c42\u7d22\u516c\u53f8\u521b\u9020\u3002"

    /**
     * Prepended by withoutImages to user turns whose image references are dropped for a model with
     * acceptsImages false.
     */
    const val IMAGE_OMITTED_NOTE =
        "[图片已省略：当前模型不支持识别图片 / Image omitted: this model does not accept images]\n"

    /**
     * An unknown model id returns the request unchanged. Otherwise a supported request is kept and
     * an unsupported one is mapped. For example, MAX on a model listing [OFF, HIGH] yields HIGH,
     * the first hit in the preference order.
     */
    fun resolvedThinkingEffort(
        requested: ThinkingEffort,
        modelID: String,
        models: List<ModelInfo> = DeepSeekProvider.SUPPORTED_MODELS,
    ): ThinkingEffort {
        val supported = models.firstOrNull { it.id == modelID }?.supportedThinkingEfforts
            ?: return requested
        if (requested in supported) return requested
        if (!requested.isEnabled) {
            // A disabled request stays disabled: it takes the first non-enabled effort the model
            // lists, or OFF even when OFF is not listed.
            return supported.firstOrNull { !it.isEnabled } ?: ThinkingEffort.OFF
        }
        return listOf(ThinkingEffort.HIGH, ThinkingEffort.MAX, ThinkingEffort.LOW, ThinkingEffort.OFF)
            .firstOrNull { it in supported } ?: ThinkingEffort.OFF
    }

    /**
     * Only this one id is excluded, so any other id, unknown ones included, counts as supporting
     * server-side features.
     */
    fun supportsServerSideFeatures(modelID: String): Boolean = modelID != "deepseek-v4-pro"

    fun body(
        request: ChatRequest,
        supportedModels: List<ModelInfo> = DeepSeekProvider.SUPPORTED_MODELS,
    ): JsonObject {
        val effort = resolvedThinkingEffort(request.thinkingEffort, request.model, supportedModels)
        val serverSideFeaturesSupported = supportsServerSideFeatures(request.model)
        val turns = if (serverSideFeaturesSupported) {
            request.turns
        } else {
            // Without server-side features the groundings become plain text in the last user turn;
            // the Chinese wording is used only when userContext says so.
            withGroundings(request.turns, request.groundings, request.userContext?.prefersChinese == true)
        }
        // A model missing from the list is treated as accepting images.
        val acceptsImages = supportedModels.firstOrNull { it.id == request.model }?.acceptsImages ?: true
        val messages = mutableListOf<JsonElement>()
        var settingsReminderEmitted = false
        turns.forEach { sourceTurn ->
            val turn = if (acceptsImages) sourceTurn else sourceTurn.withoutImages()
            if (serverSideFeaturesSupported && turn is ContextTurn.User) {
                val reminder = turn.reminderOrNull()
                if (reminder != null) {
                    messages += reminderMessage(reminder)
                }
                // Reassigned on every user turn, so after the loop it reflects only the last user
                // turn; a reminder on an earlier turn does not suppress the userContext reminder
                // below.
                settingsReminderEmitted = reminder != null
            }
            // History turns never replay thinking blocks; message returns null for empty assistant
            // turns, which are skipped.
            message(turn, asPrefix = false, thinkingEnabled = false)?.let(messages::add)
        }
        request.userContext?.let { userContext ->
            if (serverSideFeaturesSupported && !settingsReminderEmitted) {
                // Goes before the last message whose role is "user"; reminder messages have
                // another role and never match. With no user message, nothing is inserted.
                val insertionIndex = messages.indexOfLast { it["role"]?.string == "user" }
                if (insertionIndex >= 0) {
                    messages.add(insertionIndex, reminderMessage(userContext.deepSeekReminder))
                }
            }
        }
        // The prefix is appended last as an assistant message, carrying thinking blocks only when
        // the resolved effort is enabled.
        request.prefix?.let { prefix ->
            message(prefix, asPrefix = true, thinkingEnabled = effort.isEnabled)?.let(messages::add)
        }

        val latestUserText = request.turns.lastOrNull { it is ContextTurn.User }?.let {
            (it as ContextTurn.User).text
        }.orEmpty()
        // Wrapper blocks are stripped first, so URLs inside summaries or imported conversations do
        // not offer the read-URL tool.
        val readURLEligible = READ_URL_PATTERN.containsMatchIn(userTextForURLDetection(latestUserText))
        // Any non-image file in any user turn suppresses the title request below.
        val documentGrounding = request.turns.any { turn ->
            turn is ContextTurn.User && turn.fileIDs.any { !it.isImage }
        }
        // Stays empty for models without server-side features; enabling web search also offers
        // read-URL even when the text has no URL.
        val tools = buildJsonArray {
            if (serverSideFeaturesSupported) {
                if (request.webSearch || readURLEligible) add(buildJsonObject {
                    put("type", "deepseek_read_url")
                    put("name", "deepseek_read_url")
                })
                if (request.webSearch) add(buildJsonObject {
                    put("type", "deepseek_web_search")
                    put("name", "deepseek_web_search")
                })
            }
        }

        return buildJsonObject {
            put("model", request.model)
            put(
                "system",
                request.systemPrompt
                    ?.trimSwift()
                    ?.takeIf { it.isNotEmpty() }
                    ?: SYSTEM_PROMPT,
            )
            put("messages", JsonArray(messages))
            put("thinking", buildJsonObject { put("type", if (effort.isEnabled) "enabled" else "disabled") })
            if (tools.isNotEmpty()) put("tools", tools)
            put("safety_check", buildJsonObject { put("level", request.safetyCheck.wireValue) })
            put("stream", true)
            if (effort.isEnabled) {
                // Sent only with thinking enabled, as the lowercase enum name, e.g. HIGH becomes
                // "high".
                put("output_config", buildJsonObject { put("effort", effort.wireValue) })
            }
            if (serverSideFeaturesSupported && request.requestTitle && !documentGrounding) {
                put("title", buildJsonObject { put("enabled", true) })
            }
        }
    }

    /**
     * True only if some message has an array content with a block whose source type is "file".
     * Plain-string user content never counts, so the result depends on whether any emitted turn
     * still carries file references after image stripping.
     */
    fun needsFilesBeta(body: JsonObject): Boolean = body["messages"]?.array?.any { message ->
        message["content"]?.array?.any { block ->
            block["source"]?.get("type")?.string == "file"
        } == true
    } == true

    /**
     * Builds the full body with the default model list just to run the check above.
     */
    fun needsFilesBeta(request: ChatRequest): Boolean = needsFilesBeta(body(request))

    /**
     * 仅用于 deepseek_read_url 资格检测：跳过文本起始处（可带空白前缀）的包装上下文块（会话摘要、
     * 导入对话等）以及“（较早的 … earlier rounds omitted）”标记，返回其后的用户原文。
     * 未闭合的块不跳过，从块起始处原样返回。
     */
    internal fun userTextForURLDetection(text: String): String {
        // The first two openers end at the attribute's opening quote, so they match any attribute
        // value.
        val blocks = listOf(
            "<conversation_summary note=\"" to "</conversation_summary>",
            "<imported_conversation source=\"" to "</imported_conversation>",
            "<previous_summary>" to "</previous_summary>",
            "<conversation>" to "</conversation>",
        )
        val earlierRounds = "（较早的 "
        val earlierRoundsEnd = "earlier rounds omitted）"
        var index = 0
        while (index < text.length) {
            var start = index
            while (start < text.length && text[start].isWhitespace()) start += 1
            val block = blocks.firstOrNull { (open, _) -> text.startsWith(open, start) }
            if (block != null) {
                // The last closer in the whole text is used, so repeated blocks of one kind are
                // consumed together up to the final closer.
                val close = text.lastIndexOf(block.second)
                // A missing closer (-1) or one before the opener leaves the block in place, as the
                // KDoc states.
                if (close >= start) {
                    index = close + block.second.length
                    continue
                }
            }
            if (text.startsWith(earlierRounds, start)) {
                // Unlike the blocks, the earlier-rounds marker ends at its first closing
                // occurrence.
                val close = text.indexOf(earlierRoundsEnd, start)
                if (close >= start) {
                    index = close + earlierRoundsEnd.length
                    continue
                }
            }
            // Leading whitespace before the user text is dropped; text made only of wrappers
            // returns an empty string.
            index = start
            break
        }
        return text.substring(index)
    }

    private fun message(
        turn: ContextTurn,
        asPrefix: Boolean,
        thinkingEnabled: Boolean,
    ): JsonObject? {
        // User turns without files send plain string content; with files, each reference becomes
        // an image or document block, followed by a text block only if the text is non-empty.
        if (turn is ContextTurn.User) {
            if (turn.fileIDs.isEmpty()) {
                return buildJsonObject { put("role", "user"); put("content", turn.text) }
            }
            return buildJsonObject {
                put("role", "user")
                put("content", buildJsonArray {
                    turn.fileIDs.forEach { ref ->
                        add(buildJsonObject {
                            put("type", if (ref.isImage) "image" else "document")
                            put("source", buildJsonObject { put("type", "file"); put("file_id", ref.fileID) })
                        })
                    }
                    if (turn.text.isNotEmpty()) add(buildJsonObject { put("type", "text"); put("text", turn.text) })
                })
            }
        }
        val assistant = turn as ContextTurn.Assistant
        val artifacts = DeepSeekArtifacts.decode(assistant.artifacts)
        // Decoded replay blocks take precedence over the turn's plain text; thinking blocks go
        // first only for a prefix with thinking enabled.
        val content: List<JsonElement> = if (artifacts?.replayBlocks?.isNotEmpty() == true) {
            if (asPrefix && thinkingEnabled) artifacts.thinkingBlocks + artifacts.replayBlocks
            else artifacts.replayBlocks
        } else if (assistant.text.isEmpty()) emptyList()
        else listOf(buildJsonObject { put("type", "text"); put("text", assistant.text) })
        // A prefix is dropped when every block's text or thinking is blank. A block with neither
        // field counts as blank, and empty content passes as well.
        if (asPrefix && content.all { block ->
                val value = block["text"]?.string
                    ?: block["thinking"]?.string
                    ?: ""
                value.isSwiftBlank()
            }) return null
        // Non-prefix assistant turns with no content are omitted rather than sent empty.
        if (content.isEmpty()) return null
        return buildJsonObject {
            put("role", "assistant")
            put("content", JsonArray(content))
        }
    }

    /**
     * Artifacts that fail to decode, or an empty reminder, yield null, so no reminder message is
     * emitted.
     */
    private fun ContextTurn.User.reminderOrNull(): String? = DeepSeekUserArtifacts
        .decode(artifacts)
        ?.latestReminder
        ?.takeIf { it.isNotEmpty() }

    private fun reminderMessage(reminder: String): JsonObject = buildJsonObject {
        put("role", "latest_reminder")
        put("content", reminder)
    }

    /**
     * Only user turns holding image references change; document references are kept and the note
     * goes in front of the text.
     */
    private fun ContextTurn.withoutImages(): ContextTurn {
        if (this !is ContextTurn.User || fileIDs.none { it.isImage }) return this
        return copy(
            text = IMAGE_OMITTED_NOTE + text,
            fileIDs = fileIDs.filterNot { it.isImage },
        )
    }

    private fun withGroundings(
        turns: List<ContextTurn>,
        groundings: List<Grounding>,
        chinese: Boolean,
    ): List<ContextTurn> {
        // The list is returned unchanged when there are no groundings, no user turn, or nothing
        // renders; otherwise the rendered text precedes the user text after a blank line.
        if (groundings.isEmpty()) return turns
        val index = turns.indexOfLast { it is ContextTurn.User }
        if (index < 0) return turns
        val rendered = renderGroundings(groundings, chinese) ?: return turns
        val turn = turns[index] as ContextTurn.User
        return turns.toMutableList().also {
            it[index] = turn.copy(text = if (turn.text.isEmpty()) rendered else "$rendered\n\n${turn.text}")
        }
    }

    private fun renderGroundings(groundings: List<Grounding>, chinese: Boolean): String? {
        val blocks = buildList {
            var hasSearchResults = false
            groundings.forEach { grounding ->
                when (grounding) {
                    is Grounding.Page -> {
                        // Pages with blank content are skipped, and page content is cut to 8,000
                        // characters.
                        if (grounding.content.trimSwift().isEmpty()) return@forEach
                        add(buildList {
                            add("<webpage>")
                            add("url: ${grounding.url}")
                            grounding.title?.trimSwift()?.takeIf { it.isNotEmpty() }?.let { add("title: $it") }
                            add("content: ${grounding.content.take(8_000)}")
                            add("</webpage>")
                        }.joinToString("\n"))
                    }

                    is Grounding.SearchResults -> {
                        // At most 8 results per search group, with snippets cut to 1,500
                        // characters; numbering restarts at 1 in each group.
                        val entries = grounding.results.take(8)
                        if (entries.isEmpty()) return@forEach
                        hasSearchResults = true
                        val lines = mutableListOf("<search_results>")
                        entries.forEachIndexed { index, result ->
                            lines += "[webpage ${index + 1} begin]"
                            lines += "title: ${result.title}"
                            lines += "url: ${result.url}"
                            result.siteName?.trimSwift()?.takeIf { it.isNotEmpty() }?.let { lines += "site: $it" }
                            result.snippet?.trimSwift()?.takeIf { it.isNotEmpty() }?.let { lines += "summary: ${it.take(1_500)}" }
                            lines += "[webpage ${index + 1} end]"
                        }
                        lines += "</search_results>"
                        add(lines.joinToString("\n"))
                    }
                }
            }
            // The citation instruction is added once, after all blocks, if any search group
            // rendered.
            if (hasSearchResults) add(if (chinese) "请使用 [n] 标注引用来源。" else "Cite sources as [n].")
        }
        return blocks.takeIf { it.isNotEmpty() }?.joinToString("\n\n")
    }

    /**
     * deepseek_read_url 的检测范围：用户本条文本里（去掉包装上下文块后）出现 URL 样子的串即拉起该工具。
     */
    private val READ_URL_PATTERN = Regex("https?://[^\\s<>\"'，。；！？、）】》]+", RegexOption.IGNORE_CASE)

    /**
     * Lowercase enum name sent as the effort on the wire.
     */
    private val ThinkingEffort.wireValue: String
        get() = name.lowercase()

    /**
     * Same lowercasing for the safety_check level.
     */
    private val SafetyCheckLevel.wireValue: String
        get() = name.lowercase()
}

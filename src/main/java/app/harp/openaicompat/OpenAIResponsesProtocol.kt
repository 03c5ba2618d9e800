package app.harp.openaicompat

import app.harp.domain.ThinkingEffort
import app.harp.providerkit.ChatRequest
import app.harp.providerkit.ContextTurn
import app.harp.providerkit.CustomModelConfig

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The OpenAI Responses wire pair: the request body and the stream interpreter.
 */
internal object OpenAIResponsesProtocol {

    /**
     * `POST {baseURL}/responses` — the endpoint path.
     */
    const val PATH: String = "responses"

    /**
     * The request body: model + `input` (an optional `system` message followed by
     * `user | assistant` message items built from the turns — see [CompatPrompt]) +
     * `stream: true`, `store: false`, optional `instructions`, optional `reasoning` and
     * `max_output_tokens`.
     *
     * @param model The configured deployment.
     * @param chat The current chat request.
     * @return The snake_case wire object with the configured `extraBody` merged on top.
     */
    fun body(model: CustomModelConfig, chat: ChatRequest): JsonObject {
        val input = mutableListOf<JsonElement>()
        // The system message, when present, is always the first input item.
        CompatPrompt.system(chat.userContext)?.let { input += message("system", it) }
        for (turn in CompatPrompt.turns(chat)) {
            // Empty assistant turns are dropped rather than sent as empty messages.
            when (turn) {
                is ContextTurn.User ->
                    input += userMessage(turn, supportsImages = model.supportsImageInput)
                is ContextTurn.Assistant -> if (turn.text.isNotEmpty()) {
                    input += message("assistant", turn.text)
                }
            }
        }
        // The chat's max_output_tokens wins over the model's. The key is omitted when both are
        // null.
        val body = buildJsonObject {
            put("model", model.model)
            put("input", JsonArray(input))
            put("stream", true)
            put("store", false)
            CompatPrompt.instructions(chat)?.let { put("instructions", it) }
            reasoning(model, chat.thinkingEffort)?.let { put("reasoning", it) }
            (chat.maxOutputTokens ?: model.maxOutputTokens)?.let { put("max_output_tokens", it) }
        }
        // Per the contract above, extraBody keys land over everything built here, including model
        // and stream.
        return mergeExtra(body, model.extraBody)
    }

    /**
     * The connection probe body: a single [PROBE_TEXT] user message with
     * `max_output_tokens` set to [PROBE_MAX_TOKENS]. The configured `extraBody` is
     * merged in, but every key the probe sets itself — model/input/stream/store plus
     * `max_output_tokens` and `reasoning` — is stripped from it so only the probe's
     * own values apply; any other `extraBody` key survives.
     */
    fun probeBody(model: CustomModelConfig): JsonObject {
        val base = mergeExtra(
            buildJsonObject {
                put("model", model.model)
                put("input", JsonArray(listOf(message(role = "user", text = PROBE_TEXT))))
                put("stream", true)
                put("store", false)
                put("max_output_tokens", PROBE_MAX_TOKENS)
            },
            model.extraBody,
        )
        // `reasoning` is stripped as well, although the probe never sets it, so an extraBody
        // reasoning object never reaches the probe.
        val derived = setOf("model", "input", "stream", "store", "max_output_tokens", "reasoning")
        val extras = base.filterKeys { it !in derived }
        val derivedBody = buildJsonObject {
            put("model", model.model)
            put("input", JsonArray(listOf(message(role = "user", text = PROBE_TEXT))))
            put("stream", true)
            put("store", false)
            put("max_output_tokens", PROBE_MAX_TOKENS)
        }
        // No derived keys remain in extras, so the plus only fixes order: surviving extraBody keys
        // first, then the probe's own fields.
        return JsonObject(extras + derivedBody)
    }

    /** A fresh interpreter for one streamed turn. */
    fun interpreter(): CompatStreamInterpreter = OpenAIResponsesStreamInterpreter()

    const val PROBE_TEXT: String = "Reply with OK."
    const val PROBE_MAX_TOKENS: Int = 16

    /** `reasoning` object: `effort` (`low` for low, `high` for high/max buckets) +
     *  `summary: auto` (populates `response.reasoning_summary_text.delta`, which the
     *  interpreter surfaces as streaming thinking). */
    fun reasoning(model: CustomModelConfig, effort: ThinkingEffort): JsonObject? {
        // Unsupported models and disabled effort send no reasoning object. The OFF branch below
        // keeps the when exhaustive.
        if (!model.supportsReasoning || !effort.isEnabled) return null
        val level = when (effort) {
            ThinkingEffort.OFF -> return null
            ThinkingEffort.LOW -> "low"
            ThinkingEffort.HIGH, ThinkingEffort.MAX -> "high"
        }
        return buildJsonObject { put("effort", level); put("summary", "auto") }
    }

    /** A plain `{role, content}` message item with string content. */
    private fun message(role: String, text: String): JsonObject = buildJsonObject {
        put("role", role); put("content", text)
    }

    /**
     * A turn's user message; when the deployment supports image input and the turn
     * carries image references that parse as inline images, the content becomes a
     * parts array (`input_text` + `input_image` items). Otherwise a plain text message.
     */
    private fun userMessage(turn: ContextTurn.User, supportsImages: Boolean): JsonObject {
        val images = if (supportsImages) {
            // Non-image references, and any that InlineImage.parse rejects, are dropped silently.
            turn.fileIDs.filter { it.isImage }.mapNotNull { InlineImage.parse(it.fileID) }
        } else emptyList()
        // Falls back to plain string content when no image survived, even if the deployment
        // supports images.
        if (images.isEmpty()) return message("user", turn.text)
        return buildJsonObject {
            put("role", "user")
            val parts = buildList {
                // With empty text the parts array holds only input_image items. Text always
                // precedes the images.
                if (turn.text.isNotEmpty()) add(buildJsonObject {
                    put("type", "input_text"); put("text", turn.text)
                })
                for (image in images) add(buildJsonObject {
                    put("type", "input_image"); put("image_url", image.dataUrl)
                })
            }
            put("content", JsonArray(parts))
        }
    }
}

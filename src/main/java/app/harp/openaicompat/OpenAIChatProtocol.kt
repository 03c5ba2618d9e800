/*
 * Builds the request bodies for the OpenAI Chat Completions dialect and hands out its stream
 * interpreter. `body` turns a chat request into a streaming message list. It adds usage reporting,
 * an optional reasoning effort and a token limit, then applies the model's extra_body over the
 * result. `probeBody` builds a fixed one-message check request that extra_body cannot change. User
 * turns become plain strings, or, when the model takes images, a content array of text and
 * data-URL image parts.
 */
package app.harp.openaicompat

import app.harp.domain.ThinkingEffort
import app.harp.providerkit.ChatRequest
import app.harp.providerkit.ContextTurn
import app.harp.providerkit.CustomModelConfig

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The OpenAI Chat Completions (`/chat/completions`) dialect: request bodies,
 * the connection probe body and the matching stream interpreter.
 */
internal object OpenAIChatProtocol {
    const val PATH = "chat/completions"
    const val PROBE_TEXT = "Reply with OK."
    const val PROBE_MAX_TOKENS = 16

    fun body(model: CustomModelConfig, chat: ChatRequest): JsonObject {
        val messages = buildJsonArray {
            // Instructions come first, then user context, each as its own system message and only
            // when present.
            CompatPrompt.instructions(chat)?.let {
                add(buildJsonObject { put("role", "system"); put("content", it) })
            }
            CompatPrompt.system(chat.userContext)?.let {
                add(buildJsonObject { put("role", "system"); put("content", it) })
            }
            for (turn in CompatPrompt.turns(chat)) {
                when (turn) {
                    is ContextTurn.User -> add(userMessage(turn, model.supportsImageInput))
                    is ContextTurn.Assistant -> if (turn.text.isNotEmpty()) {
                        add(buildJsonObject { put("role", "assistant"); put("content", turn.text) })
                    }
                }
            }
        }
        val body = buildJsonObject {
            put("model", model.model)
            put("messages", messages)
            put("stream", true)
            put("stream_options", buildJsonObject { put("include_usage", true) })
            // The key is omitted whenever `reasoningEffort` returns null, so models without
            // reasoning never receive it.
            reasoningEffort(model, chat.thinkingEffort)?.let { put("reasoning_effort", it) }
            (chat.maxOutputTokens ?: model.maxOutputTokens)?.let { put("max_tokens", it) }
        }
        // Applied last, so a top-level extra_body key such as `temperature` or even `model`
        // replaces the generated value.
        return mergeExtra(body, model.extraBody)
    }

    /** A minimal probe body; extra_body may add fields but never overrides the probe's own. */
    fun probeBody(model: CustomModelConfig): JsonObject = buildJsonObject {
        put("model", model.model)
        put("messages", buildJsonArray {
            add(buildJsonObject { put("role", "user"); put("content", PROBE_TEXT) })
        })
        put("stream", true)
        put("stream_options", buildJsonObject { put("include_usage", true) })
        put("max_tokens", PROBE_MAX_TOKENS)
    }.let { base ->
        JsonObject(
            mergeExtra(base, model.extraBody).filterKeys {
                it !in setOf("model", "messages", "stream", "stream_options", "max_tokens", "max_completion_tokens", "reasoning_effort")
            } + buildJsonObject {
                put("model", model.model)
                put("messages", buildJsonArray {
                    add(buildJsonObject { put("role", "user"); put("content", PROBE_TEXT) })
                })
                put("stream", true)
                put("stream_options", buildJsonObject { put("include_usage", true) })
                put("max_tokens", PROBE_MAX_TOKENS)
            }
        )
    }

    fun interpreter(): CompatStreamInterpreter = OpenAIChatStreamInterpreter()

    /** Map harp's ThinkingEffort onto OpenAI's reasoning_effort; null means omit. */
    fun reasoningEffort(model: CustomModelConfig, effort: ThinkingEffort): String? {
        // Returns null when the model lacks reasoning support or the effort is not enabled, before
        // any mapping happens.
        if (!model.supportsReasoning || !effort.isEnabled) return null
        return when (effort) {
            ThinkingEffort.OFF -> null
            ThinkingEffort.LOW -> "low"
            // Both HIGH and MAX send "high", so the two levels are not distinguished on the wire.
            ThinkingEffort.HIGH, ThinkingEffort.MAX -> "high"
        }
    }

    private fun userMessage(turn: ContextTurn.User, supportsImages: Boolean): JsonObject {
        // Image files whose id is not a base64 data URL are skipped by `mapNotNull`, so the text
        // may go out alone.
        val images = if (supportsImages) {
            turn.fileIDs.filter { it.isImage }.mapNotNull { InlineImage.parse(it.fileID) }
        } else emptyList()
        return buildJsonObject {
            put("role", "user")
            // Without usable images, content stays a plain string; even an empty text is sent as
            // "".
            if (images.isEmpty()) {
                put("content", turn.text)
            } else {
                put("content", buildJsonArray {
                    // Empty text adds no text part, so an image-only turn yields only image_url
                    // entries.
                    if (turn.text.isNotEmpty()) {
                        add(buildJsonObject { put("type", "text"); put("text", turn.text) })
                    }
                    for (image in images) {
                        add(buildJsonObject {
                            put("type", "image_url")
                            put("image_url", buildJsonObject { put("url", image.dataUrl) })
                        })
                    }
                })
            }
        }
    }
}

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
 * The Anthropic Messages wire protocol: `POST {endpoint}/messages`.
 *
 * Differences from the OpenAI Chat form, all confined here:
 *  - `max_tokens` is **required**; the default is the model-metadata value, then a conservative constant.
 *  - reasoning is an explicit opted-in `thinking` block whose budget must be strictly below `max_tokens`;
 *    when it cannot be honoured the request asks for none rather than sending an invalid one.
 *  - content parts are typed blocks: text and images (inlined as base64); other attachments are not
 *    represented.
 */
internal object AnthropicProtocol {
    const val PATH = "messages"

    const val PROBE_TEXT = "Reply with OK."
    const val PROBE_MAX_TOKENS = 16

    const val DEFAULT_MAX_TOKENS = 8192

    /**
     * Floor the API imposes on `thinking.budget_tokens`. A model whose ceiling cannot reach it gets
     * non-reasoning requests instead of an invalid reasoning one.
     */
    const val MIN_THINKING_BUDGET = 1024

    fun body(model: CustomModelConfig, chat: ChatRequest): JsonObject {
        val turns = CompatPrompt.turns(chat)
        val messages =
            buildJsonArray {
                for (turn in turns) {
                    // Empty assistant turns are dropped rather than sent with empty content.
                    when (turn) {
                        is ContextTurn.User -> add(userMessage(turn, model.supportsImageInput))
                        is ContextTurn.Assistant -> if (turn.text.isNotEmpty()) {
                            add(
                                buildJsonObject {
                                    put("role", "assistant")
                                    put("content", turn.text)
                                },
                            )
                        }
                    }
                }
                // A non-empty assistant prefix goes last, so the reply continues from that text.
                val prefix = chat.prefix as? ContextTurn.Assistant
                if (prefix != null && prefix.text.isNotEmpty()) {
                    add(
                        buildJsonObject {
                            put("role", "assistant")
                            put("content", prefix.text)
                        },
                    )
                }
            }
        val desiredBudget = desiredBudget(model, chat.thinkingEffort)
        // Precedence: the request's limit, then the model's, then the default. Only the default is
        // raised to fit thinking. MAX wants 16384, so max_tokens becomes maxOf(8192, 16385) =
        // 16385. An explicit limit is never raised; the budget is clamped to it instead.
        val maxTokens =
            chat.maxOutputTokens ?: model.maxOutputTokens
                ?: if (desiredBudget != null) maxOf(DEFAULT_MAX_TOKENS, desiredBudget + 1) else DEFAULT_MAX_TOKENS
        // May come back null, or smaller than desired, when maxTokens is low; the thinking block
        // is then omitted or trimmed.
        val budget = thinkingBudget(desiredBudget, maxTokens)
        return mergeExtra(
            buildJsonObject {
                put("model", model.model)
                put("messages", messages)
                val systems = listOfNotNull(CompatPrompt.instructions(chat), CompatPrompt.system(chat.userContext))
                // Instructions and user context share one system string, separated by a blank
                // line; the key is omitted when both are null.
                if (systems.isNotEmpty()) put("system", systems.joinToString("\n\n"))
                put("max_tokens", maxTokens)
                put("stream", true)
                if (budget != null) {
                    put(
                        "thinking",
                        buildJsonObject {
                            put("type", "enabled")
                            put("budget_tokens", budget)
                        },
                    )
                }
            },
            model.extraBody,
        )
    }

    /**
     * A minimal connectivity-probe request. Operator extras are carried over, but they cannot override
     * the fields the probe sets itself, nor add `system` or `thinking`.
     */
    fun probeBody(model: CustomModelConfig): JsonObject {
        val base = mergeExtra(
            buildJsonObject {
                put("model", model.model)
                put(
                    "messages",
                    buildJsonArray {
                        add(buildJsonObject {
                            put("role", "user")
                            put("content", PROBE_TEXT)
                        })
                    },
                )
                put("max_tokens", PROBE_MAX_TOKENS)
                put("stream", true)
            },
            model.extraBody,
        )
        val runtime = setOf("model", "messages", "system", "max_tokens", "stream", "thinking")
        // Map plus lets the right side win, so the probe's own fields replace any operator values;
        // system and thinking are filtered out and not re-added.
        val operator = base.filterKeys { it !in runtime }
        return JsonObject(
            operator + buildJsonObject {
                put("model", model.model)
                put(
                    "messages",
                    buildJsonArray {
                        add(buildJsonObject {
                            put("role", "user")
                            put("content", PROBE_TEXT)
                        })
                    },
                )
                put("max_tokens", PROBE_MAX_TOKENS)
                put("stream", true)
            },
        )
    }

    fun interpreter(): CompatStreamInterpreter = AnthropicStreamInterpreter()

    /** Thinking budget for the requested effort; `null` asks for no thinking. */
    fun desiredBudget(model: CustomModelConfig, effort: ThinkingEffort): Int? {
        // Models without reasoning support get no thinking at any effort.
        if (!model.supportsReasoning || !effort.isEnabled) return null
        return when (effort) {
            ThinkingEffort.OFF -> null
            ThinkingEffort.LOW -> 2_048
            ThinkingEffort.HIGH -> 8_192
            ThinkingEffort.MAX -> 16_384
        }
    }

    /**
     * The budget actually sent, or `null` when thinking cannot be honoured. Anthropic rejects
     * `budget_tokens >= max_tokens`, and rejects a budget below its floor. Returning `null` makes
     * this request non-thinking.
     */
    fun thinkingBudget(desired: Int?, maxTokens: Int): Int? {
        if (desired == null) return null
        // At or below the floor, no budget is both >= 1024 and < maxTokens. Above it, the clamp
        // keeps the floor: maxTokens 1025 gives 1024, and 4096 with HIGH gives 4095.
        if (maxTokens <= MIN_THINKING_BUDGET) return null
        return minOf(desired, maxTokens - 1)
    }

    private fun userMessage(
        turn: ContextTurn.User,
        supportsImages: Boolean,
    ): JsonObject {
        // Only image files are sent inline; other attachments are not delivered by this protocol.
        val images = if (supportsImages) {
            // Non-image files are dropped, and so are images for which InlineImage.parse returns
            // null.
            turn.fileIDs.filter { it.isImage }.mapNotNull { InlineImage.parse(it.fileID) }
        } else {
            emptyList()
        }
        // Without images, content stays a plain string instead of a block array.
        if (images.isEmpty()) {
            return buildJsonObject {
                put("role", "user")
                put("content", turn.text)
            }
        }
        return buildJsonObject {
            put("role", "user")
            put(
                "content",
                buildJsonArray {
                    // Text comes first and is left out when empty, so an image-only turn has only
                    // image blocks.
                    if (turn.text.isNotEmpty()) {
                        add(
                            buildJsonObject {
                                put("type", "text")
                                put("text", turn.text)
                            },
                        )
                    }
                    for (image in images) {
                        add(
                            buildJsonObject {
                                put("type", "image")
                                put(
                                    "source",
                                    buildJsonObject {
                                        put("type", "base64")
                                        put("media_type", image.mimeType)
                                        put("data", image.base64)
                                    },
                                )
                            },
                        )
                    }
                },
            )
        }
    }
}

/*
 * Carries everything one chat call needs: the model name, the conversation turns and the thinking
 * level, plus search and title flags and optional prefix, user context, groundings, output cap and
 * system prompt.
 */
package app.harp.providerkit

import app.harp.domain.ThinkingEffort

/**
 * The Boolean constructor maps true to ThinkingEffort.HIGH and false to OFF, and cannot set
 * groundings or maxOutputTokens, so those stay empty and null; the thinking getter then reports
 * whether thinkingEffort is enabled.
 */
data class ChatRequest(
    val model: String,
    val turns: List<ContextTurn>,
    val thinkingEffort: ThinkingEffort,
    val webSearch: Boolean,
    val requestTitle: Boolean,
    val safetyCheck: SafetyCheckLevel = SafetyCheckLevel.LOW,
    val prefix: ContextTurn? = null,
    val userContext: UserContext? = null,
    val groundings: List<Grounding> = emptyList(),
    val maxOutputTokens: Int? = null,
    val systemPrompt: String? = null,
) {
    /** Boolean convenience for callers that only care about on/off. */
    constructor(
        model: String,
        turns: List<ContextTurn>,
        thinking: Boolean,
        webSearch: Boolean,
        requestTitle: Boolean,
        safetyCheck: SafetyCheckLevel = SafetyCheckLevel.LOW,
        prefix: ContextTurn? = null,
        userContext: UserContext? = null,
        systemPrompt: String? = null,
    ) : this(
        model = model,
        turns = turns,
        thinkingEffort = if (thinking) ThinkingEffort.HIGH else ThinkingEffort.OFF,
        webSearch = webSearch,
        requestTitle = requestTitle,
        safetyCheck = safetyCheck,
        prefix = prefix,
        userContext = userContext,
        systemPrompt = systemPrompt,
    )

    /** Whether thinking is enabled at any level. */
    val thinking: Boolean get() = thinkingEffort.isEnabled
}

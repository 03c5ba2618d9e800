/*
 * Per-provider rules and token limit for how conversation context may be assembled.
 */
package app.harp.providerkit

data class ContextCapabilities(
    val acceptsAssistantWithoutReasoning: Boolean,
    val reasoningRequiredForToolTurns: Boolean,
    val supportsPrefixContinuation: Boolean,
    val maxContextTokens: Int,
)

/*
 * Holds a fixed list of provider presets, each pairing an id with a base URL and a protocol, and
 * looks presets up by id. All but two entries use the OpenAI chat protocol.
 */
package app.harp.enginecore

import app.harp.providerkit.ProviderProtocol

object ProviderPresets {
    /**
     * Order matters: custom reads the last element, so new presets must go above the "custom"
     * entry.
     */
    val all: List<ProviderPreset> = listOf(
        ProviderPreset("deepseek-compat", "https://api.deepseek.com/v1", ProviderProtocol.OPENAI_CHAT),
        ProviderPreset("moonshot-cn", "https://api.moonshot.cn/v1", ProviderProtocol.OPENAI_CHAT),
        ProviderPreset("moonshot-global", "https://api.moonshot.ai/v1", ProviderProtocol.OPENAI_CHAT),
        ProviderPreset("zhipuai", "https://open.bigmodel.cn/api/paas/v4", ProviderProtocol.OPENAI_CHAT),
        ProviderPreset("siliconflow", "https://api.siliconflow.cn/v1", ProviderProtocol.OPENAI_CHAT),
        ProviderPreset("openrouter", "https://openrouter.ai/api/v1", ProviderProtocol.OPENAI_CHAT),
        ProviderPreset("openai", "https://api.openai.com/v1", ProviderProtocol.OPENAI_RESPONSES),
        ProviderPreset("anthropic", "https://api.anthropic.com/v1", ProviderProtocol.ANTHROPIC_MESSAGES),
        ProviderPreset("google", "https://generativelanguage.googleapis.com/v1beta/openai", ProviderProtocol.OPENAI_CHAT),
        ProviderPreset("groq", "https://api.groq.com/openai/v1", ProviderProtocol.OPENAI_CHAT),
        ProviderPreset("mistral", "https://api.mistral.ai/v1", ProviderProtocol.OPENAI_CHAT),
        ProviderPreset("together", "https://api.together.xyz/v1", ProviderProtocol.OPENAI_CHAT),
        ProviderPreset("custom", "", ProviderProtocol.OPENAI_CHAT),
    )

    /**
     * This is the "custom" entry only while that entry stays last in all.
     */
    val custom: ProviderPreset = all.last()

    /**
     * Linear scan with an exact, case-sensitive id match, so "OpenAI" returns null.
     */
    fun find(id: String): ProviderPreset? = all.firstOrNull { it.id == id }
}

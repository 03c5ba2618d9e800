/*
 * Wraps a provider id string in a value class and exposes two built-in ids plus a test for
 * user-defined ones.
 */
package app.harp.domain

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

/**
 * 供应商 API Provider 的身份。内置供应商使用保留关键字；用户自定义供应商的 id 以
 * `custom.` 开头。
 */
@JvmInline
@Serializable
value class ProviderID(val rawValue: String) {
    /**
     * The prefix test is case-sensitive, so "Custom.x" does not count as custom, and the built-in
     * deepseek and concerto ids do not either.
     */
    val isCustom: Boolean get() = rawValue.startsWith(CUSTOM_PREFIX)

    companion object {
        const val CUSTOM_PREFIX = "custom."
        val deepseek = ProviderID("deepseek")
        val concerto = ProviderID("concerto")
    }
}

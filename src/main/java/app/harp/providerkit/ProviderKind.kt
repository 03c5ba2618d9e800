/*
 * Lists provider kinds, each paired with a lowercase raw string value.
 */
package app.harp.providerkit

enum class ProviderKind(val rawValue: String) {
    DEEPSEEK("deepseek"),
    CUSTOM("custom"),
    CONCERTO("concerto"),
}

/*
 * Two safety check levels, with LOW declared before HIGH in ordinal order.
 */
package app.harp.providerkit

enum class SafetyCheckLevel {
    LOW,
    HIGH,
}

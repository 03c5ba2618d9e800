/*
 * Selects how a render scrolls: INSTANT, SMOOTH or PRESERVE.
 */
package app.harp.chat

enum class RenderScroll {
    INSTANT,
    SMOOTH,
    PRESERVE,
}

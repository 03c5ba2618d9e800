/*
 * Enumerates the two notice tones, Danger and Tertiary.
 */
package app.harp.chat.cells

enum class NoticeTone { Danger, Tertiary }

/*
 * The three font families a type style resolves to.
 */
package app.harp.designsystem

enum class HarpFontFamily { Sans, Serif, Mono }

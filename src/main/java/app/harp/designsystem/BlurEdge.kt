/*
 * Edge choice that EdgeScrimView passes to its gradient builder; Bottom by default.
 */
package app.harp.designsystem

enum class BlurEdge { Top, Bottom }

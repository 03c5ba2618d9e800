/*
 * Either a run of text blocks or a single standalone block.
 */
package app.harp.rendering.model

sealed interface RenderSegment {
  data class Text(val blocks: List<RenderBlock>) : RenderSegment
  data class Block(val block: RenderBlock) : RenderSegment
}

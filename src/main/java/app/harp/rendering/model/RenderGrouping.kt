/*
 * Splits a flat block list into segments, merging each run of consecutive paragraphs into one text
 * segment, and picks the spacing between neighbouring blocks.
 */
package app.harp.rendering.model

object RenderGrouping {
  fun isTextLike(block: RenderBlock): Boolean = block is RenderBlock.Paragraph

  fun segments(blocks: List<RenderBlock>): List<RenderSegment> {
    val result = mutableListOf<RenderSegment>()
    var run = mutableListOf<RenderBlock>()

    fun flush() {
      if (run.isNotEmpty()) {
        result.add(RenderSegment.Text(run))
        // A fresh list is needed because the Text segment just added still holds the old one.
        run = mutableListOf()
      }
    }

    blocks.forEach { block ->
      if (isTextLike(block)) run.add(block) else {
        flush()
        result.add(RenderSegment.Block(block))
      }
    }
    flush()
    return result
  }

  /**
   * List spacing applies only when both blocks are list-item paragraphs.
   */
  fun gap(block: RenderBlock, next: RenderBlock): ParagraphGap {
    val currentKind = (block as? RenderBlock.Paragraph)?.kind
    val nextKind = (next as? RenderBlock.Paragraph)?.kind
    return if (
      currentKind is ParagraphKind.ListItem && nextKind is ParagraphKind.ListItem
    ) ParagraphGap.List else ParagraphGap.Paragraph
  }
}

package app.harp.chat

/**
 * What the chat is doing while no reply text is streaming.
 */
sealed interface GenerationStatus {
  /**
   * Stateless states; data objects give each a readable toString.
   */
  data object WaitingFirstToken : GenerationStatus
  data object Searching : GenerationStatus
  data object ReadingLink : GenerationStatus
  data object CompactingContext : GenerationStatus
}

/*
 * Wraps a set of AssistantSection values; equality compares the whole set.
 */
package app.harp.chat.cells

data class AssistantPayload(val sections: Set<AssistantSection>)

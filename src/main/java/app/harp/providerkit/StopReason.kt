/*
 * Lists the reasons a streamed turn can stop, as carried by StreamEvent.Stopped.
 */
package app.harp.providerkit

enum class StopReason { END_TURN, MAX_TOKENS, TOOL_USE, REFUSAL, UNKNOWN }

/*
 * Holds an index and a count as an immutable pair of Ints.
 */
package app.harp.chat

data class BranchInfo(val index: Int, val count: Int)

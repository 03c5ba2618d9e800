/*
 * Runs the given suspending block directly, with no locking or transaction of its own.
 */
package app.harp.engine

suspend fun runWriteBlock(block: suspend () -> Unit) = block()

package app.harp.speech

import java.util.concurrent.CountDownLatch

/**
 * Run [block] via [MainThreadExecutor.post] and, unlike a bare post, wait for it and return its
 * result (rethrowing any exception it threw).
 *
 * If the current thread already is the main thread (per [MainThreadExecutor.isMainThread]), run
 * [block] directly: posting and then blocking the only thread that could run the post would
 * deadlock.
 */
fun <T> MainThreadExecutor.runSync(block: () -> T): T {
    // Posting from the main thread and then awaiting the latch would block the only thread that
    // could run the post, so run inline.
    if (isMainThread()) return block()

    val latch = CountDownLatch(1)
    // Written on the main thread and read here only after await; the latch countdown makes these
    // writes visible to this thread.
    var result: T? = null
    var failure: Throwable? = null
    post {
        try {
            result = block()
        } catch (t: Throwable) {
            failure = t
        } finally {
            latch.countDown()
        }
    }
    // Interrupts never cut the wait short; the block may still be running, so the caller always
    // gets its real result or failure.
    var interrupted = false
    while (true) {
        try {
            latch.await()
            break
        } catch (_: InterruptedException) {
            // Keep waiting for the result; the interrupt status is restored afterwards.
            interrupted = true
        }
    }
    if (interrupted) {
        Thread.currentThread().interrupt()
    }
    failure?.let { throw it }
    // A null result is valid when T is nullable, so no non-null check is done.
    @Suppress("UNCHECKED_CAST")
    return result as T
}

package app.harp.engine.account

import okhttp3.Call

// Cancels the pending HTTP call when the waiting coroutine is cancelled.
internal class CallCanceller(
    private val call: Call,
) : (Throwable?) -> Unit {
    /**
     * The cause is ignored, so every invocation cancels the call, even with null.
     */
    override fun invoke(cause: Throwable?) {
        call.cancel()
    }
}

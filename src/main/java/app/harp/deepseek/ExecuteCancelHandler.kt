package app.harp.deepseek

import okhttp3.Call

/**
 * Invoked with the cancellation cause, which is ignored; it only cancels the HTTP call.
 */
private class ExecuteCancelHandler(
    private val call: Call
) : (Throwable) -> Unit {
    override fun invoke(cause: Throwable) {
        this.call.cancel()
    }

}

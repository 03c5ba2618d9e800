package app.harp.deepseek

import java.io.IOException

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

private class ExecuteCallback(
    private val continuation: CancellableContinuation<String>, 
    private val provider: DeepSeekProvider
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        this.continuation.resumeWithException(
            this.provider.ioError(call, e)
        )
    }

    override fun onResponse(call: Call, response: Response) {
        val value: String = try {
            // `use` closes the response even when reading the body throws, so the connection is
            // released on every path.
            response.use { okHttpResponse ->
                okHttpResponse.body.string()
            }
        } catch (e: IOException) {
            this.continuation.resumeWithException(
                this.provider.ioError(call, e)
            )
            // Return here so the continuation is never resumed a second time below.
            return
        }
        // The body is read before the status check so that error responses carry their text into
        // httpError.
        if (response.isSuccessful) {
            this.continuation.resume(value)
        } else {
            this.continuation.resumeWithException(
                DeepSeekProvider.httpError(
                    statusCode = response.code,
                    body = value
                )
            )
        }
    }

}

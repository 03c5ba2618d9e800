/*
 * Bridges an OkHttp asynchronous callback to a suspended coroutine. It resumes with the status and
 * the fully read body, or throws a Network exception on transport or read failure.
 */
package app.harp.engine.account

import java.io.IOException

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.io.use
import kotlinx.coroutines.CancellableContinuation

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class ResponseCallback(
    private val continuation: CancellableContinuation<HarpAccountClient.HttpResponse>,
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        continuation.resumeWithException(HarpAccountException.Network(e))
    }

    override fun onResponse(call: Call, response: Response) {
        // The body is read and the response closed inside use, so only a complete string reaches
        // the caller.
        val result = try {
            response.use {
                HarpAccountClient.HttpResponse(
                    status = it.code,
                    body = it.body.string(),
                )
            }
        } catch (e: IOException) {
            continuation.resumeWithException(HarpAccountException.Network(e))
            // Returning here stops the continuation from being resumed a second time below.
            return
        }
        continuation.resume(result)
    }
}

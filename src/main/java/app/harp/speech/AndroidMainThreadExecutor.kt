package app.harp.speech

import android.os.Handler
import android.os.Looper

/** [MainThreadExecutor] on the app's main looper. */
class AndroidMainThreadExecutor : MainThreadExecutor {
    private val handler = Handler(Looper.getMainLooper())

    override fun isMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()

    override fun post(action: Runnable) {
        handler.post(action)
    }
}

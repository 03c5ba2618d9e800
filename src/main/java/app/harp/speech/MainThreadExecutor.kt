package app.harp.speech

/** Small main-thread seam for the speech components. */
interface MainThreadExecutor {
    /**
     * Lets callers act inline instead of posting when already on the main thread.
     */
    fun isMainThread(): Boolean

    fun post(action: Runnable)
}

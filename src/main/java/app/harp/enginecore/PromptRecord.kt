package app.harp.enginecore

/** Persisted record of when a once-only notice was last acknowledged. */
data class PromptRecord(val versionCode: Long, val noticeRevision: Long)

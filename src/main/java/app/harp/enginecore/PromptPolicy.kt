package app.harp.enginecore

/** When a one-time notice should be (re)shown. */
enum class PromptPolicy {
    ALWAYS,

    ONCE,

    NONE,
}

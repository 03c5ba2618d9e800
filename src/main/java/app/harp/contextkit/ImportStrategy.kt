package app.harp.contextkit

/**
 * How a cross-provider context is delivered to the target.
 *
 * - [NATIVE_REPLAY]: stable items replay as native turns.
 * - [FOLD_INTO_USER]: stable items fold into the first cross-provider user message.
 */
enum class ImportStrategy {
    NATIVE_REPLAY,
    FOLD_INTO_USER,
}

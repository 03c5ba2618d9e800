/*
 * Move carries the next state and any effects, while Ignore and Invalid carry none. stay builds a
 * Move back to the given state.
 */
package app.harp.statekit

/** Result of a pure state-machine step. */
sealed interface Transition<out S, out F> {
    data class Move<S, F>(
        val state: S,
        val effects: List<F> = emptyList(),
    ) : Transition<S, F>

    data object Ignore : Transition<Nothing, Nothing>

    data class Invalid(val reason: String) : Transition<Nothing, Nothing>

    companion object {
        fun <S, F> stay(state: S, effects: List<F> = emptyList()): Transition<S, F> = Move(state, effects)
    }
}

package app.harp.enginecore

import app.harp.statekit.StateMachine
import app.harp.statekit.Store

/** Runs [events] through a Store of [machine]; returns the final state and every effect in order. */
internal fun <S, E, F> drive(machine: StateMachine<S, E, F>, initial: S, vararg events: E): Pair<S, List<F>> {
    val effects = mutableListOf<F>()
    val store = Store(initial, machine, 0) { effect, _ -> effects += effect }
    events.forEach(store::send)
    return store.state to effects
}

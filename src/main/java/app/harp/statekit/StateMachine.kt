package app.harp.statekit

/** Transition function from a state and an event to a [Transition]. */
interface StateMachine<S, E, F> {
    /**
     * Store calls this for one queued event at a time and then runs the returned effects itself.
     */
    fun transition(state: S, event: E): Transition<S, F>
}

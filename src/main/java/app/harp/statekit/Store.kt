/*
 * Runs a state machine one event at a time. send queues each event and, unless a dispatch is
 * already running, drains the queue through process. process asks the machine for a Transition,
 * records it, updates state, notifies observers and hands effects to the runner, whose callback
 * sends follow-up events back in. Cancellations made during a dispatch wait in a pending set until
 * the queue is empty.
 */
package app.harp.statekit

/**
 * Event-loop store around a [StateMachine].
 *
 * Events sent while another event is being processed are queued and handled in order.
 * Observer cancellations requested during dispatch take effect once the queue is drained.
 */
class Store<S, E, F>(
    initial: S,
    private val machine: StateMachine<S, E, F>,
    private val journalCapacity: Int = StateKitDiagnostics.journalCapacity,
    private val runner: (F, (E) -> Unit) -> Unit,
) {
    private var nextObserverID: Long = 0
    private val observers: MutableMap<Long, (S) -> Unit> = linkedMapOf()
    private val pendingObserverCancellations: MutableSet<Long> = linkedSetOf()
    private val queue: ArrayDeque<E> = ArrayDeque()
    private var isDispatching = false
    private val journalLines: ArrayDeque<String> = ArrayDeque()

    var state: S = initial
        private set

    val journal: List<String>
        get() = journalLines.toList()

    fun observe(observer: (S) -> Unit): ObservationToken {
        val id = nextObserverID
        nextObserverID += 1
        observers[id] = observer
        // New observers get the current state at once, before the token is returned.
        observer(state)
        return ObservationToken {
            pendingObserverCancellations += id
            if (!isDispatching) flushObserverCancellations()
        }
    }

    fun send(event: E) {
        queue.addLast(event)
        // A send from inside an observer or effect only enqueues, and the outer loop handles it
        // after the current event, so events run first-in first-out rather than nested.
        if (isDispatching) return
        isDispatching = true
        try {
            while (queue.isNotEmpty()) process(queue.removeFirst())
        } finally {
            isDispatching = false
            // This runs in finally, so the flag resets and cancellations apply even if process
            // throws.
            flushObserverCancellations()
        }
    }

    private fun process(event: E) {
        when (val result = machine.transition(state, event)) {
            is Transition.Move -> {
                record { "$event : $state -> ${result.state}" }
                val changed = result.state != state
                state = result.state
                // Observers are notified only when the new state differs by equals, and the copy
                // lets observers register during iteration.
                if (changed) observers.values.toList().forEach { it(state) }
                result.effects.forEach { runner(it) { follow -> send(follow) } }
            }
            Transition.Ignore -> record { "$event ignored in $state" }
            is Transition.Invalid -> {
                record { "INVALID $event in $state: ${result.reason}" }
                StateKitDiagnostics.onInvalid("${machine.javaClass.simpleName}: ${result.reason} (event $event, state $state)")
            }
        }
    }

    private fun flushObserverCancellations() {
        pendingObserverCancellations.forEach(observers::remove)
        pendingObserverCancellations.clear()
    }

    private fun record(line: () -> String) {
        if (journalCapacity <= 0) return
        journalLines.addLast(line())
        // With capacity 200, the 201st line drops the oldest one.
        if (journalLines.size > journalCapacity) journalLines.removeFirst()
    }
}

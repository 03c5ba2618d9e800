/*
 * Checks Store against the small Log machine below: sending an event runs its transition, updates
 * the state, passes effects to the handler given in store(), notifies observers and writes journal
 * lines. JUnit makes a fresh instance for each test, so each test gets its own store and an empty
 * effects list, which records effects in the order the handler receives them. Tests that replace
 * StateKitDiagnostics.onInvalid depend on restoreDiagnostics to put the saved hook back
 * afterwards.
 */
package app.harp.statekit

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StoreTest {
    /** State is the list of applied events; "fx:A,B" moves and asks for effects A and B. */
    private object Log : StateMachine<List<String>, String, String> {
        /**
         * For example, "fx:>b,log" appends "fx" to the state and asks for the effects ">b" and
         * "log"; "same:x" keeps the state and asks for the effect x.
         */
        override fun transition(state: List<String>, event: String): Transition<List<String>, String> = when {
            event == "bad" -> Transition.Invalid("bad is never allowed")
            event == "skip" -> Transition.Ignore
            event.startsWith("same:") -> Transition.stay(state, listOf(event.removePrefix("same:")))
            event.startsWith("fx:") -> Transition.Move(state + "fx", event.removePrefix("fx:").split(","))
            else -> Transition.Move(state + event)
        }
    }

    private val effects = mutableListOf<String>()

    /** Records each effect; an effect ">x" sends event x back into the store. */
    private fun store(journalCapacity: Int = 50) = Store(emptyList(), Log, journalCapacity) { effect: String, send: (String) -> Unit ->
        effects += effect
        // This lets an effect send an event back while the store is still handling the earlier
        // one, which is how the tests reach nested sends.
        if (effect.startsWith(">")) send(effect.drop(1))
    }

    /**
     * Captured when the instance is built, before any test installs its own hook.
     */
    private val savedOnInvalid = StateKitDiagnostics.onInvalid

    @After
    fun restoreDiagnostics() {
        StateKitDiagnostics.onInvalid = savedOnInvalid
    }

    @Test
    fun eventsMoveStateRunEffectsAndNotifyObserversUntilCancelled() {
        val store = store()
        val seen = mutableListOf<List<String>>()
        // Observing delivers the current state at once, so seen starts with the empty list;
        // closing the token stops delivery.
        val token = store.observe { seen += it }
        store.send("a")
        store.send("fx:>b,log")
        assertEquals(listOf("a", "fx", "b"), store.state)
        assertEquals(listOf(">b", "log"), effects)
        // Four states: the initial one, then one each after "a", "fx" and "b". The effect ">b"
        // sends "b" only after the "fx" state has been delivered.
        assertEquals(listOf(emptyList(), listOf("a"), listOf("a", "fx"), listOf("a", "fx", "b")), seen)
        token.close()
        store.send("c")
        assertEquals(4, seen.size)
    }

    @Test
    fun nestedSendsAreQueuedSoEveryObserverSeesStatesInOrder() {
        val store = store()
        val second = mutableListOf<List<String>>()
        // The first observer sends two events while it is being notified; the second observer must
        // still see [a] before [a, b].
        store.observe { if (it == listOf("a")) { store.send("b"); store.send("c") } }
        store.observe { second += it }
        store.send("a")
        assertEquals(listOf("a", "b", "c"), store.state)
        assertEquals(listOf(emptyList(), listOf("a"), listOf("a", "b"), listOf("a", "b", "c")), second)
    }

    @Test
    fun equalStateSkipsObserversButRunsEffects() {
        val store = store()
        var calls = 0
        store.observe { calls++ }
        store.send("same:ping")
        store.send("skip")
        // The only call is the initial delivery: "same:ping" yields an equal state and "skip" is
        // ignored, yet the ping effect still runs.
        assertEquals(1, calls)
        assertEquals(listOf("ping"), effects)
        assertEquals(emptyList<String>(), store.state)
    }

    @Test
    fun invalidEventReportsToDiagnosticsAndLeavesStateAndQueue() {
        val reports = mutableListOf<String>()
        StateKitDiagnostics.onInvalid = { reports += it }
        val store = store()
        store.send("a")
        // The effect ">bad" sends an invalid event, which is reported once and leaves the state as
        // it was; the following ">c" still runs, giving [a, fx, c].
        store.send("fx:>bad,>c")
        assertEquals(listOf("a", "fx", "c"), store.state)
        assertEquals(1, reports.size)
        assertTrue(reports[0], reports[0].contains("bad is never allowed") && reports[0].contains("event bad"))
        assertTrue(store.journal.any { it.startsWith("INVALID bad") })
    }

    @Test
    fun journalKeepsNewestLinesUpToCapacity() {
        val store = store(journalCapacity = 2)
        store.send("a")
        store.send("skip")
        store.send("b")
        // Three lines were written, and capacity 2 drops the oldest, "a" moving [] to [a].
        assertEquals(listOf("skip ignored in [a]", "b : [a] -> [a, b]"), store.journal)
        val silent = store(journalCapacity = 0)
        silent.send("a")
        assertEquals(emptyList<String>(), silent.journal)
    }
}

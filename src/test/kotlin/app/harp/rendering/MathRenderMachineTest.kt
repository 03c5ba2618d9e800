/*
 * Drives MathRenderMachine through a Store and records every effect the store passes to its
 * handler. It checks that only one formula is submitted at a time, that a completion counts only
 * for the formula now being rendered, and that once the page fails, the waiting formulas and any
 * later request each become a Fallback.
 */
package app.harp.rendering

import app.harp.rendering.state.MathRenderEffect
import app.harp.rendering.state.MathRenderEvent
import app.harp.rendering.state.MathRenderMachine
import app.harp.rendering.state.MathRenderRequest
import app.harp.rendering.state.MathRenderState
import app.harp.statekit.Store
import org.junit.Assert.assertEquals
import org.junit.Test

class MathRenderMachineTest {
    private fun formula(id: Long) = MathRenderRequest(id, "x_$id", 16f, 0, display = false)

    @Test
    fun oneFormulaAtATimeAndAllWaitingFallBackWhenThePageFails() {
        val effects = mutableListOf<MathRenderEffect>()
        val store = Store<MathRenderState, MathRenderEvent, MathRenderEffect>(
            initial = MathRenderState.Idle,
            machine = MathRenderMachine,
            journalCapacity = 0,
        ) { effect, _ -> effects += effect }

        (1L..3L).forEach { store.send(MathRenderEvent.Requested(formula(it))) }
        // Three requests give one Submit: formulas 2 and 3 wait behind formula 1.
        assertEquals(listOf(MathRenderEffect.Submit(formula(1))), effects)

        // A completion for a queued formula is refused; the active one moves the queue on.
        store.send(MathRenderEvent.Rendered(2))
        store.send(MathRenderEvent.Rendered(1))
        assertEquals(MathRenderEffect.Submit(formula(2)), effects.last())

        effects.clear()
        // Formula 2 was active when the page failed, and 3 was waiting; both come out as Fallback,
        // in order, followed by the later formula 4.
        store.send(MathRenderEvent.PageFailed("gone"))
        store.send(MathRenderEvent.Requested(formula(4)))
        assertEquals(
            listOf(2L, 3L, 4L).map { MathRenderEffect.Fallback(formula(it)) },
            effects,
        )
    }
}

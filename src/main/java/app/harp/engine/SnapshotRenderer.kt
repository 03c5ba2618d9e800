/*
 * Turns render requests into background preparation jobs and applies their results, under the
 * control of SnapshotRenderMachine. render and close only send events to the store. The runner
 * lambda carries out each effect the machine emits: it launches a prepare job on the worker
 * dispatcher for Render, cancels by revision for Cancel, and forwards outputs and failures to the
 * apply and reportFailure callbacks. A finished job reports back by sending a Rendered or Failed
 * event tagged with its revision.
 */
package app.harp.engine

import app.harp.enginecore.SnapshotRenderMachine
import app.harp.statekit.Store
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class SnapshotRenderer<Input : Any, Output>(
    private val scope: CoroutineScope,
    private val worker: CoroutineDispatcher,
    private val prepare: suspend (Input) -> Output,
    private val apply: (Output) -> Unit,
    private val reportFailure: (Throwable) -> Unit,
) : AutoCloseable {
    /**
     * Running prepare jobs keyed by revision; each entry is removed when its job ends or is
     * cancelled.
     */
    private val jobs = HashMap<Long, Job>()

    private val store = Store<
        SnapshotRenderMachine.State<Input, Output>,
        SnapshotRenderMachine.Event<Input, Output>,
        SnapshotRenderMachine.Effect<Input, Output>,
        >(
        initial = SnapshotRenderMachine.State.Idle(),
        machine = SnapshotRenderMachine(),
        runner = { effect, send ->
            when (effect) {
                is SnapshotRenderMachine.Effect.Render -> {
                    val revision = effect.revision
                    val input = effect.input
                    // Started lazily so the job is stored in jobs before it can run; an eager
                    // start could reach the finally block's remove first and leave a finished job
                    // in the map.
                    val job = scope.launch(
                        context = CoroutineName("prepare_chat_snapshot"),
                        start = CoroutineStart.LAZY,
                    ) {
                        try {
                            // Cancellation propagates; any other failure is reported as a Failed event.
                            val event = try {
                                SnapshotRenderMachine.Event.Rendered(
                                    revision = revision,
                                    output = withContext(worker) {
                                        // Only prepare runs on the worker dispatcher; the event is
                                        // then sent back in the launching scope's context.
                                        prepare(input)
                                    },
                                )
                            } catch (cause: CancellationException) {
                                throw cause
                            } catch (cause: Exception) {
                                SnapshotRenderMachine.Event.Failed(revision, cause)
                            }
                            send(event)
                        } finally {
                            // Runs on success, failure and cancellation; after a Cancel effect the
                            // entry is already gone, so this remove does nothing.
                            jobs.remove(revision)
                        }
                    }
                    jobs[revision] = job
                    job.start()
                }

                is SnapshotRenderMachine.Effect.Cancel -> {
                    // If the revision has no entry because its job already ended, nothing is
                    // cancelled.
                    jobs.remove(effect.revision)?.cancel()
                }

                is SnapshotRenderMachine.Effect.Apply<*> -> {
                    @Suppress("UNCHECKED_CAST")
                    apply(effect.output as Output)
                }

                is SnapshotRenderMachine.Effect.ReportFailure -> {
                    reportFailure(effect.cause)
                }

                is SnapshotRenderMachine.Effect.Discard -> Unit
            }
        },
    )

    val state: SnapshotRenderMachine.State<Input, Output>
        get() = store.state

    fun render(input: Input) {
        store.send(SnapshotRenderMachine.Event.Render(input))
    }

    override fun close() {
        store.send(SnapshotRenderMachine.Event.Close)
    }
}

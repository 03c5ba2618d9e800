package app.harp.statekit

/** Diagnostics shared by all StateKit Stores in this process. */
object StateKitDiagnostics {
    /** Called when a machine returns [Transition.Invalid]. */
    var onInvalid: (String) -> Unit = { message -> println("[StateKit] invalid transition: $message") }

    /** Default per-Store journal capacity. Callers can pass 0 to disable the journal. */
    var journalCapacity: Int = 200
}

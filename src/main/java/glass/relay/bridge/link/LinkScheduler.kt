package glass.relay.bridge.link

/**
 * A timer the LINK can arm and cancel.
 */
interface LinkScheduler {

    /** Current time, milliseconds. */
    fun now(): Long

    /**
     * Run [task] once, roughly [delayMs] from now. The result cancels that run.
     */
    fun schedule(delayMs: Long, task: () -> Unit): Cancellable
}

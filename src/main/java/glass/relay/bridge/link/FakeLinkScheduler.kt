package glass.relay.bridge.link

/**
 * Deterministic [LinkScheduler] for tests: time only moves when the test
 * advances it, and delayed work runs in due-time order.
 */
class FakeLinkScheduler(private var nowMs: Long = 0L) : LinkScheduler {

    private class Task(val dueAtMs: Long, val run: () -> Unit) {
        var cancelled = false
    }

    private val tasks = mutableListOf<Task>()

    override fun now(): Long = nowMs

    override fun schedule(delayMs: Long, task: () -> Unit): Cancellable {
        val t = Task(nowMs + delayMs, task)
        tasks += t
        return Cancellable { t.cancelled = true }
    }

    /** Delay from now until the earliest pending task fires, or null if nothing is pending. */
    fun nextDelayMs(): Long? = tasks.filter { !it.cancelled }
        .minOfOrNull { it.dueAtMs }
        ?.let { it - nowMs }

    /** Jump the clock forward, firing every task that comes due along the way. */
    fun advance(byMs: Long) {
        val until = nowMs + byMs
        while (true) {
            // Re-scanned each pass so tasks scheduled by a running task still fire if due in the
            // window; ties run in scheduling order.
            val next = tasks.filter { !it.cancelled }.minByOrNull { it.dueAtMs }
            if (next == null || next.dueAtMs > until) {
                nowMs = until
                return
            }
            // Set before running, so now() inside the task reads its due time.
            nowMs = next.dueAtMs
            tasks.remove(next)
            next.run()
        }
    }

    /**
     * Run everything currently pending in due-time order, moving the clock
     * forward to each task's due time when it lies ahead.
     */
    fun runPending() {
        // Snapshot: tasks scheduled while these run wait for a later call.
        val due = tasks.filter { !it.cancelled }.sortedBy { it.dueAtMs }
        tasks.removeAll(due)
        for (t in due) {
            // Overdue tasks never move the clock backward.
            nowMs = maxOf(nowMs, t.dueAtMs)
            t.run()
        }
    }
}

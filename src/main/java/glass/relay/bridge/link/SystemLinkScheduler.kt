/*
 * Implements LinkScheduler on wall-clock time and one executor thread, so tasks run one at a time;
 * shutdown stops the thread and returns tasks never started.
 */
package glass.relay.bridge.link

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/** Real scheduler backed by a single daemon executor thread. */
class SystemLinkScheduler(
    private val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "relay-link").apply { isDaemon = true }
    },
) : LinkScheduler {
    override fun now(): Long = System.currentTimeMillis()

    override fun schedule(delayMs: Long, task: () -> Unit): Cancellable {
        val future = executor.schedule(Runnable { task() }, delayMs, TimeUnit.MILLISECONDS)
        // Passing false lets a task that is already running finish; cancelling only stops one
        // still waiting for its delay.
        return Cancellable { future.cancel(false) }
    }

    fun shutdown(): List<Runnable> = executor.shutdownNow()
}

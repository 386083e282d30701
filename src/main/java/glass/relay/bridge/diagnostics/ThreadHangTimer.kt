package glass.relay.bridge.diagnostics

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * `HangTimer` over a single daemon thread on a scheduled executor.
 * `scheduleWithFixedDelay` waits the full interval after each tick, so slow ticks do not pile up.
 * The thread runs at the lowest Java thread priority; a failing tick is swallowed.
 */
class ThreadHangTimer : HangTimer {
    private var executor: ScheduledExecutorService? = null
    private var task: ScheduledFuture<*>? = null

    @Synchronized
    override fun start(intervalMs: Long, fire: () -> Unit) {
        // Stops any previous executor first, so repeated start calls never leave a second watcher
        // thread ticking.
        cancel()
        val exec =
            Executors.newSingleThreadScheduledExecutor { runnable ->
                Thread(runnable, "relay-hangwatch").apply {
                    isDaemon = true
                    priority = Thread.MIN_PRIORITY
                }
            }
        executor = exec
        // The first tick also waits intervalMs. runCatching keeps a throwing fire from cancelling
        // every later tick.
        task = exec.scheduleWithFixedDelay({ runCatching { fire() } }, intervalMs, intervalMs, TimeUnit.MILLISECONDS)
    }

    @Synchronized
    override fun cancel() {
        task?.cancel(false)
        task = null
        executor?.shutdownNow()
        executor = null
    }
}

package glass.relay.bridge.diagnostics

// The foreground hang detector. Once per interval the main thread is asked whether it can answer;
// if the question has gone unanswered for thresholdMs, the hang is reported once, with a sample of
// the stack it is stuck in taken on the timer's thread.
class HangWatch(
    private val timer: HangTimer,
    private val intervalMs: Long = INTERVAL_MS,
    // How long a stall has to last before it is called a hang.
    private val thresholdMs: Long = THRESHOLD_MS,
    // monotonic, never wall clock: a clock adjustment during a stall would otherwise move or discard
    // the number this file measures
    private val monoMs: () -> Long = { System.nanoTime() / 1_000_000 },
    private val askMain: (() -> Unit) -> Unit,
    private val sample: () -> Array<StackTraceElement>? = NoStackSample,
    private val report: (blockedMs: Long, stack: List<CrashStack.Frame>) -> Unit,
) {
    // The decision logic with no timer behind it: the first pass asks, a pass that finds the question
    // unanswered either waits or reports, and a pass that finds it answered asks again. Nothing here
    // blocks and nothing here owns a thread.
    class Detector {
        sealed class Action {
            data object Ask : Action()
            data object Wait : Action()
            data class Report(val blockedMs: Long) : Action()
        }

        /**
         * lastTick spots suspension gaps, askedAt is when the pending question went out, and
         * reported stops one hang from being reported twice.
         */
        private var lastTick: Long? = null
        private var askedAt: Long? = null
        private var reported = false

        fun tick(nowMs: Long, answered: Boolean, thresholdMs: Long = THRESHOLD_MS, suspendedGapMs: Long = SUSPENDED_GAP_MS): Action {
            val previousTick = lastTick
            lastTick = nowMs
            // Ticks this far apart mean the process was suspended between them, which looks exactly
            // like the main thread going silent; start the measurement over.
            if (previousTick != null && nowMs - previousTick > suspendedGapMs) {
                askedAt = null
                reported = false
            }
            val asked = askedAt
            if (asked == null) {
                askedAt = nowMs
                return Action.Ask
            }
            // An answer restarts the wait from now and re-arms reporting, so a later hang is
            // reported again.
            if (answered) {
                askedAt = nowMs
                reported = false
                return Action.Ask
            }
            // With 1000 ms ticks and a 2000 ms threshold: asked at 0, unanswered at 1000 waits,
            // and unanswered at 2000 reports 2000.
            val blocked = nowMs - asked
            if (blocked >= thresholdMs && !reported) {
                // Reported once per hang, not once per tick for as long as it lasts
                reported = true
                return Action.Report(blocked)
            }
            return Action.Wait
        }
    }

    private var detector = Detector()
    private val lock = Any()
    private var running = false

    // generation keeps a question asked in one measured segment from marking the main thread
    // alive in a later one.
    private var generation = 0
    private var answered = false

    val isRunning: Boolean get() = synchronized(lock) { running }

    fun start() {
        synchronized(lock) {
            if (running) return
            running = true
            // A fresh measured segment starts from nothing
            detector = Detector()
            generation += 1
            answered = false
        }
        // Started after the lock is released, so the timer is never entered while it is held.
        timer.start(intervalMs) { fire() }
    }

    fun stop() {
        synchronized(lock) {
            if (!running) return
            running = false
            // Bumping generation here means an answer arriving after stop cannot count in a later
            // start.
            generation += 1
        }
        timer.cancel()
    }

    internal fun fire() {
        val now = monoMs()
        val (action, question) = synchronized(lock) {
            if (!running) return // a tick can reach here after stop; it must not ask about a dead segment
            // Only thresholdMs is passed through; the suspension gap stays at SUSPENDED_GAP_MS.
            val action = detector.tick(now, answered, thresholdMs)
            // Each new question gets its own generation and clears answered. The number is carried
            // out of the lock for the main-thread call.
            val question = if (action is Detector.Action.Ask) {
                generation += 1
                answered = false
                generation
            } else null
            action to question
        }
        when (action) {
            is Detector.Action.Ask -> {
                val generation = question ?: return
                // Runs with the lock released, as does report, so a callback that waits on the
                // main thread cannot hold the lock main() needs.
                askMain { main(generation) }
            }
            Detector.Action.Wait -> Unit
            is Detector.Action.Report -> {
                // A failed or missing sample is reported as an empty stack.
                val stack = runCatching {
                    // A negative line number means none is known, and it is stored as null.
                    sample()?.map { element ->
                        CrashStack.Frame(element.className, element.methodName, element.lineNumber.takeIf { it >= 0 })
                    }
                }.getOrNull()
                report(action.blockedMs, stack ?: emptyList())
            }
        }
    }

    private fun main(question: Int) = synchronized(lock) {
        // An answer to a question this segment did not ask does not count
        if (!running || question != generation) return@synchronized
        answered = true
    }

    companion object {
        const val INTERVAL_MS = 1_000L
        // How long a stall has to last before it is reported.
        const val THRESHOLD_MS = 2_000L
        // Two ticks this far apart means the process was suspended between them.
        const val SUSPENDED_GAP_MS = 3_500L
    }
}

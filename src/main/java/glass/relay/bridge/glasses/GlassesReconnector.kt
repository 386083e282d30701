package glass.relay.bridge.glasses

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.coroutines.coroutineContext

/**
 * Keeps trying to bring the link to the glasses back up after it drops.
 *
 * [wanted] names the pair to hold; null is a deliberate disconnect, which has to stick rather than
 * be undone a moment later.
 *
 * The wait between attempts comes from [GlassesReconnect.delayMs] and grows with the failures of the
 * episode; once [GlassesReconnect.mayTry] says no, the attempts stand down until [kick] or
 * [setForeground] starts them over.
 */
class GlassesReconnector(
    private val glasses: Glasses,
    private val wanted: () -> String?,
    private val scope: CoroutineScope,
    private val timeoutMs: Long = 10_000,
    /** How the loop sleeps between attempts, in milliseconds. */
    private val sleepMs: suspend (Long) -> Unit = { delay(it) },
    private val log: (String) -> Unit = {},
    /**
     * Told once per stop, when [GlassesReconnect.mayTry] lets the attempts stand down: [foreground]
     * records whether the app was in front at the time.
     */
    private val onGaveUp: (foreground: Boolean) -> Unit = {},
) {
    /** The surface the reconnector needs. */
    interface Glasses {
        /** One attempt, bounded by [timeoutMs], to bring up a live link to [id]. */
        suspend fun connect(id: String, timeoutMs: Long): Result<Unit>
        val link: AIGlassesLink
    }

    private val lock = Any()
    private var loop: Job? = null

    /** The sleep we are in, so a change of mind wakes us instead of making us wait it out. */
    private var sleeper: Job? = null

    /** Failed attempts this episode; see [GlassesReconnect.delayMs]. */
    private var failures = 0

    /** Whether the app is in front; see [GlassesReconnect.mayTry]. */
    private var foreground = true

    /** Stops already told, per foreground state, so each is told once rather than on every tick. */
    private val stopsTold = mutableSetOf<Boolean>()

    /** Start holding the link. Idempotent: the running loop is the running loop. */
    fun start() = synchronized(lock) {
        if (loop == null) loop = scope.launch { run() }
    }

    fun stop() {
        // Take both jobs and clear them under the lock, but cancel outside it. The cleared loop
        // lets a later start() launch a fresh one.
        val (l, s) = synchronized(lock) {
            val pair = loop to sleeper
            loop = null
            sleeper = null
            pair
        }
        s?.cancel()
        l?.cancel()
    }

    /**
     * Something happened that makes an immediate try worth having. Resets the episode's count and
     * the stops already told, and wakes the sleeper, so a stale count does not stretch the next delay.
     */
    fun kick() {
        val s: Job?
        synchronized(lock) {
            failures = 0
            stopsTold.clear()
            s = sleeper
        }
        s?.cancel()
    }

    /**
     * Whether the app is in front, which is what [GlassesReconnect.mayTry] reads. Foregrounding starts
     * the rhythm over as well, through [kick]; going to the back may end it, which is told once.
     */
    fun setForeground(front: Boolean) {
        val tell: Boolean
        synchronized(lock) {
            val wasFront = foreground
            foreground = front
            // Tell only when moving from front to back after failures, and only if that move is
            // what ends the attempts. stopsTold.add is true just the first time.
            tell = !front && wasFront && failures > 0 &&
                !GlassesReconnect.mayTry(failures, foreground = false) && stopsTold.add(false)
        }
        // kick takes the lock itself, so it runs after this block has let go.
        if (front) kick()
        if (tell) {
            log("RelayScan: giving up for now after $failures attempts, the app behind; " +
                "the app opening or the link dropping again starts it over")
            onGaveUp(false)
        }
    }

    private suspend fun run() {
        if (!coroutineContext.isActive) return
        // The first attempt waits delayMs at the episode's current count rather than firing at
        // once.
        nap()
        while (coroutineContext.isActive) {
            attempt()
            if (coroutineContext.isActive) nap()
        }
    }

    private suspend fun nap() = coroutineScope {
        val ms = synchronized(lock) { GlassesReconnect.delayMs(failures) }
        val job = launch { sleepMs(ms) }
        synchronized(lock) { sleeper = job }
        // A cancelled child does not fail this coroutineScope, so an early wake returns normally
        // and the loop goes on to attempt.
        job.join() // Ended early means someone wants us now, or we were stopped.
        // Clear the sleeper only if it is still ours, so a sleeper registered since is left alone.
        synchronized(lock) { if (sleeper === job) sleeper = null }
    }

    private suspend fun attempt() {
        val id = wanted()
        if (id == null) {
            // Nothing to hold: a deliberate disconnect, so the episode's count goes with it.
            clearFailures()
            return
        }
        if (!GlassesReconnect.shouldTry(glasses.link, remembered = true)) {
            // Nothing to try on this link right now; not counted as a failure.
            return
        }
        if (!synchronized(lock) { GlassesReconnect.mayTry(failures, foreground) })
            return

        val result = try {
            glasses.connect(id, timeoutMs)
        } catch (e: CancellationException) {
            // This catch must come before the Exception one, because CancellationException is
            // itself an Exception and would otherwise be counted as a failure.
            throw e // This is us being stopped, not the glasses saying no.
        } catch (e: Exception) {
            // A throw is a failed attempt too, and the count must see it.
            Result.failure(e)
        }
        result.fold(
            onSuccess = {
                val n = clearFailures()
                if (n > 0) log("RelayScan: the glasses came back after $n attempt" +
                    if (n == 1) "" else "s")
            },
            onFailure = { e ->
                val n = synchronized(lock) { ++failures }
                val wait = GlassesReconnect.delayMs(n)
                val why = (e as? GlassesRefusal)?.reason ?: e.message
                log("RelayScan: reconnect $n did not reach them ($why); next in ${wait / 1000}s")
                // The stop is told once per foreground state, not on every tick after.
                val front = synchronized(lock) { foreground }
                if (!GlassesReconnect.mayTry(n, front)) {
                    log("RelayScan: giving up for now after $n attempts; " +
                        "the app opening or the link dropping again starts it over")
                    // add is false when this state's stop was already told, so onGaveUp runs once
                    // per state.
                    val add = synchronized(lock) { stopsTold.add(front) }
                    if (add) onGaveUp(front)
                }
            },
        )
    }

    /** Back to the fast end of the ladder, returning how many attempts it was, for the log. */
    private fun clearFailures(): Int = synchronized(lock) {
        val n = failures
        failures = 0
        stopsTold.clear()
        n
    }
}

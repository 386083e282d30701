package com.pritezo.wearkit.base.utils.speech

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Calls onTimeout once when onData has been silent for timeoutMs; ticking starts only on resume()
 * and stays stopped after a timeout until the next resume().
 */
internal class NoDataWatchdog(
    private val timeoutMs: Long,
    private val scheduler: Scheduler = Schedulers.computation(),
    private val onTimeout: () -> Unit
) {
    private val lock = Any()

    private val paused = AtomicBoolean(false)
    private val released = AtomicBoolean(false)
    /**
     * Ticks at half the timeout, so with 5000 ms a timeout is noticed up to 2500 ms after the
     * deadline; the minimum of 1 covers a 1 ms timeout.
     */
    private val tickIntervalMs = (timeoutMs / 2).coerceAtLeast(1L)

    private val lastDataTime = AtomicLong(0L)

    /** Incremented on each resume(), so a tick from an older subscription can tell it is stale. */
    private val generation = AtomicLong(0L)

    private var subscription: Disposable = Disposable.disposed()

    /** Test hook: runs after the deadline check and before the tick subscription is disposed. */
    internal var afterDeadlineCheck: (() -> Unit)? = null

    fun onData() {
        lastDataTime.set(nowMillis())
    }

    fun pause() {
        // Set before taking the lock so a tick already past its first check returns at the
        // re-check.
        paused.set(true)
        synchronized(lock) {
            subscription.dispose()
        }
    }

    fun resume() {
        // Treat resume as the start of a fresh activity window so stale timestamps
        // don't cause an immediate timeout.
        lastDataTime.set(nowMillis())
        paused.set(false)
        synchronized(lock) {
            subscription.dispose()
            generation.incrementAndGet()
            if (!released.get()) {
                subscription = Observable.interval(
                    tickIntervalMs,
                    TimeUnit.MILLISECONDS,
                    scheduler
                ).subscribe { checkTimeout() }
            }
        }
    }

    /**
     * Permanent shutdown: disposes the current tick subscription and prevents future `resume()`
     * from (re)creating the timer. Safe to call multiple times.
     */
    fun release() {
        released.set(true)
        synchronized(lock) {
            subscription.dispose()
        }
    }

    private fun checkTimeout() {
        if (paused.get() || released.get()) return
        val gen = generation.get()

        if (nowMillis() - lastDataTime.get() >= timeoutMs) {
            afterDeadlineCheck?.invoke()

            synchronized(lock) {
                if (paused.get() || released.get() || gen != generation.get()) return
                subscription.dispose()
            }

            // Re-check after leaving the lock.
            if (paused.get() || released.get() || gen != generation.get()) return
            onTimeout()
        }
    }

    /**
     * Uses the scheduler's clock so a test scheduler controls both ticks and timestamps.
     */
    private fun nowMillis(): Long = scheduler.now(TimeUnit.MILLISECONDS)
}

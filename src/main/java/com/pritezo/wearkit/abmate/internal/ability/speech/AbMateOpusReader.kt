/*
 * Turns the repository's speech record data into a single-use stream of opus frames, with a pause
 * switch, a no-data timeout and a count of the frames it emits. A subscription to read() sets up
 * the watchdog, forwards non-empty frames while not paused and counts each one it lets through.
 * pause() and resume() change a flag under the same lock the emit check uses, then pass the change
 * to the current watchdog. durationMs() is worked out from that frame count.
 */
package com.pritezo.wearkit.abmate.internal.ability.speech

import com.pritezo.wearkit.abmate.internal.InternalConnector
import com.pritezo.wearkit.base.utils.speech.NoDataWatchdog
import com.pritezo.wearkit.base.utils.speech.SpeechReader
import io.reactivex.rxjava3.core.Observable
import timber.log.Timber
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
 * AbMate OPUS reader that reads opus frames from the device.
 * 
 * Features:
 * - Thread-safe pause/resume with synchronized state checks
 * - Proper resource cleanup on dispose
 * - Timeout detection for no-data scenarios
 */
class AbMateOpusReader(private val connector: InternalConnector) : SpeechReader {

    /**
     * Never reset, so any second subscription to read() fails with IllegalStateException, even
     * after the first one is disposed.
     */
    private val started = AtomicBoolean(false)
    private val paused = AtomicBoolean(false)
    private val emitGate = Any()
    /**
     * Lets pause() and resume() reach the watchdog made inside read(). It is null before the first
     * subscription, so a pause then only sets the flag, and the flag is applied when the watchdog
     * is made.
     */
    private val watchdogRef = AtomicReference<NoDataWatchdog?>(null)

    /**
     * Counts only frames that were let through, so paused frames add nothing to durationMs().
     */
    private val opusFrames = AtomicLong(0L)

    override fun read(): Observable<ByteArray> {
        return Observable.create { rawEmitter ->
            val emitter = rawEmitter.serialize()
            if (!started.compareAndSet(false, true)) {
                emitter.onError(IllegalStateException("AbMateOpusReader already started"))
                return@create
            }

            val watchdog = NoDataWatchdog(timeoutMs = DEFAULT_TIMEOUT_MS) {
                if (!emitter.isDisposed) {
                    emitter.onError(TimeoutException("no data timeout"))
                }
            }
            watchdogRef.set(watchdog)
            // Carries over a pause() or resume() made before this subscription.
            if (paused.get()) watchdog.pause() else watchdog.resume()

            val d = connector.abMateRepository
                .observeSpeechAiRecordData()
                .subscribe(
                    { raw ->
                        if (raw.isEmpty()) return@subscribe
                        // Empty arrays return early and so never count as data for the timeout.
                        watchdog.onData()
                        // The paused check and the count share emitGate with pause() and resume(),
                        // so no frame is counted after the paused flag is set; onNext runs outside
                        // the lock.
                        val shouldEmit = synchronized(emitGate) {
                            if (paused.get() || emitter.isDisposed) return@synchronized false
                            opusFrames.incrementAndGet()
                            true
                        }
                        if (shouldEmit) {
                            emitter.onNext(raw)
                        }
                    },
                    { error ->
                        Timber.tag(TAG).w(error, "opus record data error")
                        if (!emitter.isDisposed) {
                            emitter.onError(error)
                        }
                    }
                )

            // On dispose, both the upstream subscription and the watchdog are released; started
            // stays true.
            emitter.setCancellable {
                d.dispose()
                watchdog.release()
            }
        }
    }

    override fun pause() {
        synchronized(emitGate) {
            paused.set(true)
        }
        watchdogRef.get()?.pause()
    }

    override fun resume() {
        synchronized(emitGate) {
            paused.set(false)
        }
        watchdogRef.get()?.resume()
    }

    /**
     * Returns the calculated recording duration in milliseconds.
     */
    override fun durationMs(): Long {
        // 20ms per OPUS frame
        return opusFrames.get() * 20L
    }

    companion object {
        private const val TAG = "AbMate#OpusReader"
        
        // Timeout for no data (in milliseconds)
        private const val DEFAULT_TIMEOUT_MS = 5000L
    }
}

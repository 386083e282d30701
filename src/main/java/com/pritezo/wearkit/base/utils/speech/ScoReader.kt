/*
 * Captures 16-bit mono PCM from a Bluetooth SCO headset and streams it as byte chunks through an
 * RxJava Observable. read() switches the audio mode, requests SCO and waits for a broadcast
 * reporting the link as connected. Only then does it build an AudioRecord and start a background
 * thread that reads and emits buffers. pause() and resume() stop and restart that recorder under
 * recordLock, while the thread parks on pauseLock until it is resumed or torn down. Dispose, error
 * and timeout all lead into one teardown that releases the recorder, unregisters the receiver and
 * turns SCO off.
 */
package com.pritezo.wearkit.base.utils.speech

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import io.reactivex.rxjava3.core.Observable
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import timber.log.Timber

/**
 * sampleRateHz feeds both the AudioRecord and the duration math, and is 16000 by default.
 */
class ScoReader(
    private val context: Context,
    private val sampleRateHz: Int = DEFAULT_SAMPLE_RATE
) : SpeechReader {

    companion object {
        private const val TAG = "ScoReader"

        private const val DEFAULT_SAMPLE_RATE = 16000
        /**
         * Floor for the recorder buffer in bytes; the platform minimum is used when it is larger.
         */
        private const val MIN_BUFFER_SIZE = 2048
        private const val CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO
        private const val ENCODING_PCM_16BIT = AudioFormat.ENCODING_PCM_16BIT

        /**
         * How long read() waits for the SCO connected broadcast before failing with
         * TimeoutException.
         */
        private const val CONNECT_TIMEOUT_MS = 10_000L
    }

    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * Set by the first read() and not cleared anywhere here, so a later read() on the same
     * instance emits IllegalStateException.
     */
    private val started = AtomicBoolean(false)
    /**
     * Shared with the read thread, which emits nothing and waits on pauseLock while this is true.
     */
    private val paused = AtomicBoolean(false)

    /**
     * Monitor the read thread waits on while paused; resume() and teardown call notifyAll on it.
     */
    private val pauseLock = Object()

    /**
     * Published copy of the active recorder so pause() and resume() can reach it; it is set and
     * cleared only under recordLock.
     */
    @Volatile
    private var audioRecord: AudioRecord? = null
    private val recordLock = Any()

    /**
     * Counts only bytes actually emitted, across pauses; nothing here resets it.
     */
    private val bytesRead = AtomicLong(0)

    override fun durationMs(): Long {
        // 16-bit mono means 2 bytes per sample, so bytes per second is sampleRateHz * 2; for
        // example, 64000 bytes at 16000 Hz gives 64000 * 1000 / 32000 = 2000 ms.
        return bytesRead.get() * 1000L / (sampleRateHz.toLong() * 2L)
    }

    /**
     * Holding recordLock makes the flag change and the recorder stop atomic with respect to
     * resume() and the read thread's own stop.
     */
    override fun pause() {
        synchronized(recordLock) {
            paused.set(true)
            audioRecord?.let { ar ->
                ar.stopIfRecording()
            }
        }
    }

    override fun resume() {
        synchronized(recordLock) {
            // The flag is cleared before the notify below, so the waiting read thread sees false
            // and leaves its wait loop; a recorder registered while paused is first started here.
            paused.set(false)
            audioRecord?.let { ar ->
                runCatching { ar.startRecording() }
            }
        }
        // Wakes the read thread parked in the pause loop, after recordLock has been released.
        synchronized(pauseLock) { pauseLock.notifyAll() }
    }

    override fun read(): Observable<ByteArray> {
        return Observable.create { source ->
            // Serialized so the read thread and the main-thread receiver never emit concurrently.
            val emitter = source.serialize()
            if (!started.compareAndSet(false, true)) {
                emitter.onError(IllegalStateException("ScoReader already started"))
                return@create
            }

            // Lets releaseAll run only once, and tells the read thread and the receiver to stop.
            val terminated = AtomicBoolean(false)
            var readThread: Thread? = null

            var receiver: BroadcastReceiver? = null
            var ar: AudioRecord? = null

            // Flips on the first CONNECTED event; after that the timeout does nothing and
            // DISCONNECTED completes the stream.
            val captureStarted = AtomicBoolean(false)

            val mainHandler = Handler(Looper.getMainLooper())

            // Runs on the main thread CONNECT_TIMEOUT_MS after SCO is requested, and errors only
            // if capture never began.
            val timeoutRunnable = Runnable {
                if (!captureStarted.get() && !terminated.get() && !emitter.isDisposed) {
                    Timber.tag(TAG).w("sco connect timeout after %dms", CONNECT_TIMEOUT_MS)
                    emitter.onError(TimeoutException("SCO connect timeout after ${CONNECT_TIMEOUT_MS}ms"))
                }
            }

            // Single teardown path, installed as the Cancellable; the emitter runs it on dispose
            // and after onError or onComplete, so the failure branches below need no cleanup of
            // their own.
            fun releaseAll() {
                if (!terminated.compareAndSet(false, true)) return

                mainHandler.removeCallbacks(timeoutRunnable)

                // Clearing both references under recordLock orders this with the registration
                // block in the receiver: either the recorder was registered first and is released
                // here, or that block sees terminated and releases its own candidate.
                val localAr = synchronized(recordLock) {
                    audioRecord = null
                    val tmp = ar
                    ar = null
                    tmp
                }

                // Wakes a paused read thread so it sees terminated and exits.
                synchronized(pauseLock) { pauseLock.notifyAll() }

                readThread?.interrupt()
                readThread = null

                // Stops only when recording, then releases; each step sits in runCatching so one
                // failure does not skip the rest.
                if (localAr != null) {
                    runCatching {
                        if (localAr.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                            localAr.stop()
                        }
                    }
                    runCatching { localAr.release() }
                }

                receiver?.let { runCatching { context.unregisterReceiver(it) } }
                receiver = null

                // Undoes the audio routing set up in read() and restores normal mode.
                runCatching {
                    audioManager.stopBluetoothSco()
                    audioManager.isBluetoothScoOn = false
                    audioManager.mode = AudioManager.MODE_NORMAL
                }
            }

            emitter.setCancellable { releaseAll() }

            try {
                audioManager.mode = AudioManager.MODE_IN_COMMUNICATION

                val r = object : BroadcastReceiver() {
                    override fun onReceive(c: Context?, intent: Intent?) {
                        // A missing intent or extra becomes SCO_AUDIO_STATE_ERROR, which matches
                        // no branch below and is ignored.
                        val state = intent?.getIntExtra(
                            AudioManager.EXTRA_SCO_AUDIO_STATE,
                            AudioManager.SCO_AUDIO_STATE_ERROR
                        ) ?: AudioManager.SCO_AUDIO_STATE_ERROR

                        Timber.tag(TAG).i("sco state=$state")

                        when (state) {
                            AudioManager.SCO_AUDIO_STATE_CONNECTED -> {
                                if (terminated.get() || emitter.isDisposed) return
                                // CONNECTED events after the first are ignored, so at most one
                                // recorder and one thread are created.
                                if (!captureStarted.compareAndSet(false, true)) return

                                mainHandler.removeCallbacks(timeoutRunnable)

                                val minBuf =
                                    AudioRecord.getMinBufferSize(sampleRateHz, CHANNEL_CONFIG, ENCODING_PCM_16BIT)
                                if (minBuf <= 0) {
                                    if (!emitter.isDisposed) {
                                        emitter.onError(IllegalStateException("AudioRecord.getMinBufferSize failed: $minBuf"))
                                    }
                                    return
                                }

                                // For example, a platform minimum of 1280 yields 2048 bytes, while
                                // one of 4096 stays 4096.
                                val bufferSize = maxOf(minBuf, MIN_BUFFER_SIZE)

                                val candidate = try {
                                    AudioRecord(
                                        MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                                        sampleRateHz,
                                        CHANNEL_CONFIG,
                                        ENCODING_PCM_16BIT,
                                        bufferSize
                                    )
                                } catch (t: Throwable) {
                                    if (!emitter.isDisposed) emitter.onError(t)
                                    return
                                }

                                // A constructed AudioRecord can still be unusable, so it is
                                // released before the error is reported.
                                if (candidate.state != AudioRecord.STATE_INITIALIZED) {
                                    candidate.release()
                                    if (!emitter.isDisposed) emitter.onError(IllegalStateException("AudioRecord init failed"))
                                    return
                                }

                                var registered = false
                                try {
                                    synchronized(recordLock) {
                                        if (!terminated.get() && !emitter.isDisposed) {
                                            // If the link comes up while paused, the recorder is
                                            // registered but not started; resume() starts it
                                            // later.
                                            if (!paused.get()) {
                                                candidate.startRecording()
                                            }
                                            ar = candidate
                                            audioRecord = candidate
                                            registered = true
                                        }
                                    }
                                } catch (t: Throwable) {
                                    runCatching { candidate.release() }
                                    if (!emitter.isDisposed) emitter.onError(t)
                                    return
                                }

                                // Teardown already ran, so this candidate was never published and
                                // must be released here.
                                if (!registered) {
                                    candidate.release()
                                    return
                                }

                                // Reused for every read; each emission copies out only the bytes
                                // that were filled.
                                val buf = ByteArray(bufferSize)

                                readThread = Thread {
                                    try {
                                        while (!terminated.get() && !Thread.currentThread().isInterrupted) {
                                            if (paused.get()) {
                                                // Re-checks under recordLock so that a resume() in
                                                // between is not undone by stopping the recorder.
                                                synchronized(recordLock) {
                                                    if (paused.get()) {
                                                        audioRecord?.let { rec ->
                                                            rec.stopIfRecording()
                                                        }
                                                    }
                                                }
                                                synchronized(pauseLock) {
                                                    // Looping guards against spurious wakeups; it exits
                                                    // on resume or teardown.
                                                    while (paused.get() && !terminated.get()) {
                                                        try {
                                                            pauseLock.wait()
                                                        } catch (e: InterruptedException) {
                                                            // Restores the interrupt flag so the outer loop
                                                            // condition ends the thread.
                                                            Thread.currentThread().interrupt()
                                                            break
                                                        }
                                                    }
                                                }
                                                continue
                                            }

                                            val read = candidate.read(buf, 0, buf.size)
                                            when {
                                                read > 0 -> {
                                                    // A chunk read just as pause or teardown began is
                                                    // dropped and not counted.
                                                    if (!emitter.isDisposed && !paused.get() && !terminated.get()) {
                                                        bytesRead.addAndGet(read.toLong())
                                                        emitter.onNext(buf.copyOf(read))
                                                    }
                                                }

                                                read == 0 -> Unit
                                                else -> {
                                                    // Negative codes during pause or teardown are
                                                    // skipped because the recorder is being stopped or
                                                    // released then; otherwise the stream fails and the
                                                    // thread ends.
                                                    if (paused.get() || terminated.get()) {
                                                        Unit
                                                    } else {
                                                        if (!emitter.isDisposed) {
                                                            emitter.onError(IllegalStateException("AudioRecord.read error: $read"))
                                                        }
                                                        break
                                                    }
                                                }
                                            }
                                        }
                                    } catch (t: Throwable) {
                                        if (!emitter.isDisposed) emitter.onError(t)
                                    }
                                }.also {
                                    it.name = "ScoReadThread"
                                    it.start()
                                }
                            }

                            AudioManager.SCO_AUDIO_STATE_DISCONNECTED -> {
                                // Completes only after capture began; DISCONNECTED events before
                                // that are left to the timeout.
                                if (captureStarted.get() && !emitter.isDisposed) emitter.onComplete()
                            }
                        }
                    }
                }
                receiver = r

                // Registered without a handler, so onReceive runs on the main thread; it is not
                // exported and is registered before SCO is requested.
                ContextCompat.registerReceiver(
                    context,
                    r,
                    IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED),
                    ContextCompat.RECEIVER_NOT_EXPORTED
                )

                audioManager.startBluetoothSco()
                audioManager.isBluetoothScoOn = true

                // The timer starts only after all setup above has succeeded.
                mainHandler.postDelayed(timeoutRunnable, CONNECT_TIMEOUT_MS)

            } catch (t: Throwable) {
                Timber.tag(TAG).w(t, "sco open error")
                // onError triggers releaseAll through the Cancellable, which undoes any mode or
                // receiver set before the failure.
                if (!emitter.isDisposed) emitter.onError(t)
            }
        }
    }
}

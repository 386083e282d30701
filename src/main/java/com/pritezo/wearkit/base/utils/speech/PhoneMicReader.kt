/*
 * Captures 16-bit mono PCM from the phone microphone and delivers it as an Observable of byte
 * chunks. read() sizes and creates an AudioRecord, attaches echo cancellation if available,
 * registers both under registrationLock, and then starts a read thread that emits a fresh copy of
 * each filled buffer. pause() and resume() share stateLock with that thread to stop and restart
 * the recorder, and pauseLock to park and wake it. releaseResources runs at most once per
 * subscription, whether it is triggered by dispose, by a setup failure, or by a cancel that lands
 * mid-setup. Because started is never cleared, each instance serves only one read() call.
 */
package com.pritezo.wearkit.base.utils.speech

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import io.reactivex.rxjava3.core.Observable
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import timber.log.Timber

/**
 * 手机端麦克风采集（[MediaRecorder.AudioSource.VOICE_COMMUNICATION]）。
 *
 * 使用 VOICE_COMMUNICATION 音源，并在可用时挂载 [AcousticEchoCanceler]。
 *
 * - 仅支持单 Observer
 * - 输出 16bit / 单声道 PCM，默认采样率 16kHz
 * - [pause] 停麦但保留读线程；[resume] 拉起麦
 */
class PhoneMicReader(
    context: Context,
    private val sampleRateHz: Int = DEFAULT_SAMPLE_RATE_HZ
) : SpeechReader {

    private val appContext = context.applicationContext
    /**
     * Only set, never reset, so any second read() on the same instance errors even after the first
     * subscription is disposed.
     */
    private val started = AtomicBoolean(false)
    /**
     * May be set before read(); the recorder is then registered but not started until resume().
     */
    private val paused = AtomicBoolean(false)
    /**
     * Monitor the read thread waits on while paused; resume() and releaseResources notify it.
     */
    private val pauseLock = Object()
    /**
     * Guards audioRecord and pairs each paused change with the matching stop or start, so the read
     * thread and pause/resume cannot interleave them.
     */
    private val stateLock = Any()
    /**
     * Counts only bytes actually emitted, so durationMs excludes paused time and dropped reads.
     */
    private val bytesRead = AtomicLong(0)

    /** 当前采集中的 AudioRecord；写入及 pause/resume 访问时持有 stateLock */
    @Volatile
    private var audioRecord: AudioRecord? = null

    override fun read(): Observable<ByteArray> = Observable.create { emitter ->
        if (!started.compareAndSet(false, true)) {
            emitter.onError(IllegalStateException("PhoneMicReader already started"))
            return@create
        }

        var readThread: Thread? = null
        var echoCanceler: AcousticEchoCanceler? = null
        var ownedRecord: AudioRecord? = null
        // Per-subscription flag, flipped once by releaseResources; checked together with
        // isDisposed under registrationLock so a cancel during setup never leaves a registered
        // resource unreleased.
        val terminated = AtomicBoolean(false)
        val registrationLock = Any()

        val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

        // Installed before any resource exists, so it may run while setup is still in progress;
        // the registration blocks below re-check terminated for that case.
        emitter.setCancellable {
            releaseResources(
                registrationLock = registrationLock,
                terminated = terminated,
                getThread = { readThread },
                setThread = { readThread = it },
                getRecord = { ownedRecord },
                setRecord = { ownedRecord = it },
                getAec = { echoCanceler },
                setAec = { echoCanceler = it }
            )
        }

        try {
            val minBuf = AudioRecord.getMinBufferSize(
                sampleRateHz,
                CHANNEL_CONFIG,
                AUDIO_FORMAT
            )
            if (minBuf <= 0) {
                throw IllegalStateException("AudioRecord.getMinBufferSize failed: $minBuf")
            }
            // For example, a minimum of 1280 bytes is raised to 2048, which at 16 kHz and 2 bytes
            // per sample is 64 ms per read.
            val bufferSize = minBuf.coerceAtLeast(MIN_BUFFER_BYTES)

            // 关闭蓝牙 SCO
            if (audioManager.isBluetoothScoOn) {
                audioManager.stopBluetoothSco()
                audioManager.setBluetoothScoOn(false)
            }

            val record = AudioRecord(
                MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                sampleRateHz,
                CHANNEL_CONFIG,
                AUDIO_FORMAT,
                bufferSize
            )
            // Released here because the record is not yet registered, so releaseResources would
            // not see it.
            if (record.state != AudioRecord.STATE_INITIALIZED) {
                record.release()
                throw IllegalStateException("AudioRecord init failed")
            }
            val aec = enableEchoCanceler(record)

            // 仅在尚未取消时登记资源并开始录音
            val recordRegistered = synchronized(registrationLock) {
                // A cancel that arrived during creation leaves nothing registered; the record and
                // AEC are released locally below instead.
                if (terminated.get() || emitter.isDisposed) {
                    false
                } else {
                    ownedRecord = record
                    echoCanceler = aec

                    // 优先使用手机内置麦克风
                    val builtinMic = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)
                        .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_MIC }
                    if (builtinMic != null && !record.setPreferredDevice(builtinMic)) {
                        Timber.tag(TAG).w("Unable to prefer built-in microphone")
                    }

                    synchronized(stateLock) {
                        audioRecord = record
                        // When pause() came first, the record is stored but not started, and
                        // resume() starts it.
                        if (!paused.get()) {
                            record.startRecording()
                        }
                    }
                    true
                }
            }
            if (!recordRegistered) {
                runCatching { aec?.release() }
                record.release()
                return@create
            }

            val thread = Thread {
                val buffer = ByteArray(bufferSize)
                try {
                    while (!terminated.get() && !Thread.currentThread().isInterrupted) {
                        // Re-checked under stateLock so that a resume() between the two checks
                        // does not get its freshly started recording stopped.
                        if (paused.get()) {
                            synchronized(stateLock) {
                                if (paused.get()) {
                                    audioRecord?.stopIfRecording()
                                }
                            }
                            synchronized(pauseLock) {
                                // The loop absorbs spurious wakeups; an interrupt re-sets the flag
                                // so the outer while exits.
                                while (paused.get() && !terminated.get()) {
                                    try {
                                        pauseLock.wait()
                                    } catch (_: InterruptedException) {
                                        Thread.currentThread().interrupt()
                                        break
                                    }
                                }
                            }
                            continue
                        }
                        // Reads from the local record rather than the audioRecord field, which
                        // releaseResources clears to null.
                        val n = record.read(buffer, 0, buffer.size)
                        when {
                            n > 0 -> {
                                if (!emitter.isDisposed && !paused.get() && !terminated.get()) {
                                    bytesRead.addAndGet(n.toLong())
                                    // The copy is needed because buffer is reused on every
                                    // iteration.
                                    emitter.onNext(buffer.copyOf(n))
                                }
                            }

                            n < 0 -> {
                                // A negative result during pause or teardown is expected, since
                                // stop or release runs on another thread; only otherwise is it
                                // reported as an error.
                                if (!paused.get() && !terminated.get()) {
                                    if (!emitter.isDisposed) {
                                        emitter.onError(IllegalStateException("AudioRecord.read error: $n"))
                                    }
                                    break
                                }
                            }

                            else -> continue
                        }
                    }
                } catch (throwable: Throwable) {
                    if (!emitter.isDisposed) {
                        emitter.onError(throwable)
                    }
                }
            }
            thread.name = "PhoneMicReadThread"
            // Second cancel check: the thread starts only if the subscription is still live at
            // this point.
            val registered = synchronized(registrationLock) {
                if (terminated.get() || emitter.isDisposed) {
                    false
                } else {
                    readThread = thread
                    thread.start()
                    true
                }
            }
            if (!registered) {
                // If the cancellable already ran, terminated is set and this call returns at once.
                releaseResources(
                    registrationLock = registrationLock,
                    terminated = terminated,
                    getThread = { readThread },
                    setThread = { readThread = it },
                    getRecord = { ownedRecord },
                    setRecord = { ownedRecord = it },
                    getAec = { echoCanceler },
                    setAec = { echoCanceler = it }
                )
            }
        } catch (throwable: Throwable) {
            // Releases whatever was registered before the failure, then reports the error only to
            // a still-subscribed observer.
            releaseResources(
                registrationLock = registrationLock,
                terminated = terminated,
                getThread = { readThread },
                setThread = { readThread = it },
                getRecord = { ownedRecord },
                setRecord = { ownedRecord = it },
                getAec = { echoCanceler },
                setAec = { echoCanceler = it }
            )
            if (!emitter.isDisposed) {
                emitter.onError(throwable)
            }
        }
    }

    /**
     * Stops the recorder immediately; the read thread notices paused and parks on pauseLock.
     */
    override fun pause() {
        synchronized(stateLock) {
            paused.set(true)
            audioRecord?.stopIfRecording()
        }
    }

    override fun resume() {
        synchronized(stateLock) {
            // startRecording failures are swallowed; the thread then resumes reading and handles
            // any read error itself.
            paused.set(false)
            audioRecord?.let { record ->
                runCatching { record.startRecording() }
            }
        }
        // Notified after stateLock is released, so the woken thread can take stateLock without
        // blocking.
        synchronized(pauseLock) {
            pauseLock.notifyAll()
        }
    }

    override fun durationMs(): Long {
        // For example, at 16000 Hz this is 32000 bytes per second, so 64000 bytes read gives 2000
        // ms.
        val bytesPerSecond = sampleRateHz.toLong() * 2 // mono * 16bit
        return bytesRead.get() * 1000 / bytesPerSecond
    }

    /**
     * 尝试在当前 [AudioRecord] 上挂载 [AcousticEchoCanceler]。
     * 不可用时返回 null，不影响主流程。
     */
    private fun enableEchoCanceler(record: AudioRecord): AcousticEchoCanceler? {
        // Returning null leaves capture running without echo cancellation.
        if (!AcousticEchoCanceler.isAvailable()) {
            Timber.tag(TAG).i("AEC not available")
            return null
        }
        return runCatching {
            // create may return null, which likewise means no AEC.
            AcousticEchoCanceler.create(record.audioSessionId)?.also { aec ->
                aec.setEnabled(true)
                Timber.tag(TAG).i("AEC enabled session=%d", record.audioSessionId)
            }
        }.onFailure { throwable ->
            Timber.tag(TAG).w(throwable, "AEC create failed")
        }.getOrNull()
    }

    /**
     * 只执行一次：解除登记、唤醒暂停中的读线程并中断它，然后释放 AEC 与 AudioRecord。
     */
    private fun releaseResources(
        registrationLock: Any,
        terminated: AtomicBoolean,
        getThread: () -> Thread?,
        setThread: (Thread?) -> Unit,
        getRecord: () -> AudioRecord?,
        setRecord: (AudioRecord?) -> Unit,
        getAec: () -> AcousticEchoCanceler?,
        setAec: (AcousticEchoCanceler?) -> Unit
    ) {
        val thread: Thread?
        val record: AudioRecord?
        val aec: AcousticEchoCanceler?
        synchronized(registrationLock) {
            // Only the first caller proceeds; later calls from the cancellable or the error paths
            // return here.
            if (!terminated.compareAndSet(false, true)) return
            // Cleared first so that pause() and resume() stop touching a recorder that is about to
            // be released.
            synchronized(stateLock) { audioRecord = null }
            thread = getThread()
            record = getRecord()
            aec = getAec()
            setThread(null)
            setRecord(null)
            setAec(null)
        }

        // Wakes a thread parked in pause so that it sees terminated and exits.
        synchronized(pauseLock) {
            pauseLock.notifyAll()
        }

        thread?.interrupt()

        aec?.let { canceler ->
            runCatching { canceler.setEnabled(false) }
            runCatching { canceler.release() }
        }

        record?.let { current ->
            runCatching {
                // The state is read again because pause() may already have stopped the recorder.
                if (current.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                    current.stop()
                }
            }
            runCatching { current.release() }
        }
    }

    companion object {
        private const val TAG = "PhoneMicReader"

        const val DEFAULT_SAMPLE_RATE_HZ = 16000
        /**
         * Floor applied to getMinBufferSize, which is also the largest chunk a single read can
         * emit.
         */
        private const val MIN_BUFFER_BYTES = 2048
        private const val CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO
        private const val AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT
    }
}

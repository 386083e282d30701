/*
 * Runs one speech capture session: picks an audio reader for the source, streams its chunks to a
 * single subscriber of audio(), and sends the device open and close commands for chat or record
 * scenes. A timer started at construction releases the session if audio() is not subscribed in
 * time. terminate() is the one shutdown path; the atomic closed flag makes it run once whether the
 * caller, the device, a stream error or the timer triggers it. Shared reader and pause state are
 * guarded by pauseGate.
 */
package com.pritezo.wearkit.abmate.internal.ability.speech

import com.polidea.rxandroidble3.exceptions.BleDisconnectedException
import com.pritezo.wearkit.abmate.internal.InternalConnector
import com.pritezo.wearkit.apis.model.speech.WKSpeechSession
import com.pritezo.wearkit.base.utils.speech.PhoneMicReader
import com.pritezo.wearkit.base.utils.speech.ScoReader
import com.pritezo.wearkit.base.utils.speech.SpeechReader
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject
import timber.log.Timber
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean

internal class SpeechSessionImpl(
    private val connector: InternalConnector,
    override val origin: WKSpeechSession.Origin,
    override val scene: WKSpeechSession.Scene,
    override val source: WKSpeechSession.Source,
    private val clearActive: (SpeechSessionImpl) -> Unit
) : WKSpeechSession {

    @Volatile
    override lateinit var format: WKSpeechSession.Format

    @Volatile
    private var openDisposable: Disposable? = null

    @Volatile
    private var streamDisposable: Disposable? = null

    @Volatile
    private var reader: SpeechReader? = null

    /**
     * Record scenes, device-origin sessions and the DEVICE_CMD source get MUST, where a failed
     * open command ends the session; only app-origin PHONE_MIC or DEVICE_SCO chat gets TRY, where
     * the failure is logged and audio keeps flowing.
     */
    private val executeCmdMode = when {
        isRecordScene -> ExecuteCmdMode.MUST
        origin == WKSpeechSession.Origin.DEVICE -> ExecuteCmdMode.MUST
        source != WKSpeechSession.Source.DEVICE_SCO && source != WKSpeechSession.Source.PHONE_MIC -> ExecuteCmdMode.MUST
        else -> ExecuteCmdMode.TRY
    }
    private val opened = AtomicBoolean(false)
    private val closed = AtomicBoolean(false)
    private val streamStarted = AtomicBoolean(false)
    private val openRejected = AtomicBoolean(false)
    private val audioSubject: Subject<ByteArray> = PublishSubject.create<ByteArray>().toSerialized()
    private val paused = AtomicBoolean(false)
    private val pauseGate = Any()

    /**
     * Starts at construction and sets opened itself, so a late audio() call fails with "Session
     * already started"; for example an APP session not subscribed within 3000 ms is released with
     * reason UNKNOWN.
     */
    private val autoReleaseDisposable = Completable.timer(
        origin.autoReleaseTimeoutMs,
        TimeUnit.MILLISECONDS,
        Schedulers.computation()
    ).subscribe {
        if (opened.compareAndSet(false, true)) {
            Timber.tag(TAG).w("audio() not subscribed in time. origin=$origin")
            release(WKSpeechSession.Reason.UNKNOWN)
        }
    }

    override val isActive: Boolean
        get() = !closed.get()

    internal val isRecordScene: Boolean
        get() = scene == WKSpeechSession.Scene.RECORD || scene == WKSpeechSession.Scene.CALL_RECORD

    internal val isPaused: Boolean
        get() = !closed.get() && paused.get()

    internal val durationMs: Long
        get() = if (closed.get()) 0L else reader?.durationMs() ?: 0L

    /**
     * Holding pauseGate makes sure a reader attached while paused is paused at once, and none is
     * attached after terminate has cleared the reader.
     */
    internal fun attachReader(reader: SpeechReader) {
        synchronized(pauseGate) {
            if (closed.get()) return
            this.reader = reader
            if (paused.get()) {
                reader.pause()
            }
        }
    }

    override fun audio(): Observable<ByteArray> {
        // defer runs the checks on each subscription, so only the first subscriber starts
        // streaming and any later one gets error code 254.
        return Observable.defer {
            if (closed.get()) {
                throw WKSpeechSession.Exception(254, "Session already released")
            }
            if (!opened.compareAndSet(false, true)) {
                throw if (closed.get()) {
                    WKSpeechSession.Exception(254, "Session already released")
                } else {
                    WKSpeechSession.Exception(254, "Session already started")
                }
            }

            // Cancels the auto-release timer; the compareAndSet above already stops it from
            // releasing.
            autoReleaseDisposable.dispose()
            // format is set before streaming starts, so it is valid once audio data can arrive.
            format = when (source) {
                WKSpeechSession.Source.PHONE_MIC,
                WKSpeechSession.Source.DEVICE_SCO -> WKSpeechSession.Format.PCM

                WKSpeechSession.Source.DEVICE_CMD -> WKSpeechSession.Format.OPUS(80)
            }
            startStreaming()

            // When the subscriber disposes, the session is released with reason NONE, which lets a
            // close command go out.
            audioSubject.hide().doOnDispose {
                release(WKSpeechSession.Reason.NONE)
            }
        }
    }

    private fun startStreaming() {
        when {
            // Set before the open command is sent, so a session ended while opening still counts
            // as started when shouldSendClose decides.
            executeCmdMode != ExecuteCmdMode.NEVER -> streamStarted.set(true)
        }
        val currentReader = when (source) {
            WKSpeechSession.Source.PHONE_MIC -> PhoneMicReader(connector.application)
            WKSpeechSession.Source.DEVICE_SCO -> ScoReader(connector.application)
            WKSpeechSession.Source.DEVICE_CMD -> AbMateOpusReader(connector)
        }
        attachReader(currentReader)
        val disposable = currentReader.read().subscribe(
            this::onAudioData,
            { err ->
                Timber.tag(TAG).w(err, "audio stream error")
                terminate(WKSpeechSession.Reason.NONE, err.mapException())
            },
            {
                Timber.tag(TAG).i("audio stream completed unexpectedly")
                terminate(WKSpeechSession.Reason.NONE, null)
            }
        )
        // terminate may have run while the reader was being subscribed and found no disposable
        // yet, so this subscription is disposed here instead.
        streamDisposable = disposable
        if (closed.get()) {
            disposable.dispose()
        }
        // Sent after the reader is subscribed, so the device's first audio is not missed.
        executeOpenCommand()
    }

    private fun onAudioData(data: ByteArray) {
        // Chunks that arrive while paused are dropped, not buffered.
        if (paused.get() || closed.get()) return
        audioSubject.onNext(data)
    }

    private fun executeOpenCommand() {
        if (executeCmdMode == ExecuteCmdMode.NEVER || closed.get()) return
        openDisposable = sendOpen().subscribe(
            {},
            { err ->
                Timber.tag(TAG).w(err, "open stream error mode=$executeCmdMode")
                if (err is WKSpeechSession.Exception) {
                    // A WKSpeechSession.Exception means the device refused the open, so
                    // shouldSendClose later skips the close command.
                    openRejected.set(true)
                }
                if (executeCmdMode == ExecuteCmdMode.MUST) {
                    terminate(WKSpeechSession.Reason.NONE, err.mapException())
                }
            }
        )
    }

    private fun sendOpen(): Completable {
        return if (isRecordScene) {
            SpeechAiCommands.sendRecordState(connector, scene, true)
        } else {
            SpeechAiCommands.sendChatState(connector, chatOpenMode(source))
        }
    }

    private fun sendClose(): Completable {
        return if (isRecordScene) {
            SpeechAiCommands.sendRecordState(connector, scene, false)
        } else {
            // Chat state 0 closes chat, whatever mode chatOpenMode chose for opening.
            SpeechAiCommands.sendChatState(connector, 0)
        }
    }

    override fun release(reason: WKSpeechSession.Reason) {
        terminate(reason, null)
    }

    /**
     * Reason is null, so no close command is sent back to the device; code 0 completes the audio
     * stream, and any other code ends it with that code as an error.
     */
    internal fun releaseByDevice(errorCode: Int) {
        if (errorCode == 0) {
            terminate(null, null)
        } else {
            terminate(null, WKSpeechSession.Exception(errorCode, "Closed by device"))
        }
    }

    private fun terminate(reason: WKSpeechSession.Reason?, error: WKSpeechSession.Exception?) {
        // Only the first caller goes on; later calls, including the doOnDispose release after an
        // error, return here.
        if (!closed.compareAndSet(false, true)) return
        autoReleaseDisposable.dispose()
        streamDisposable?.dispose()
        streamDisposable = null

        openDisposable?.dispose()
        openDisposable = null
        synchronized(pauseGate) {
            reader = null
            paused.set(false)
        }
        // The owner's active reference is cleared before the subscriber is completed or failed.
        clearActive(this)
        // Only releases with a reason, not releases from the device, send a close command; its
        // outcome is only logged.
        if (reason != null && shouldSendClose()) {
            sendClose().subscribe(
                {},
                { closeError -> Timber.tag(TAG).w(closeError, "close stream error mode=$executeCmdMode") }
            )
        }
        // The subscriber sees either the mapped error or a normal completion, never both.
        if (error != null) {
            audioSubject.onError(error)
        } else {
            audioSubject.onComplete()
        }
    }

    /**
     * For example an app-origin TRY session whose open was refused returns false, while a
     * DEVICE-origin session whose open was never refused returns true.
     */
    private fun shouldSendClose(): Boolean {
        return executeCmdMode != ExecuteCmdMode.NEVER &&
                (streamStarted.get() || origin == WKSpeechSession.Origin.DEVICE) &&
                !openRejected.get()
    }

    private enum class ExecuteCmdMode {
        NEVER,
        TRY,
        MUST,
    }

    /**
     * Device exceptions pass through unchanged; a BLE disconnect maps to 253, and a timeout or any
     * other failure to 255.
     */
    private fun Throwable.mapException(): WKSpeechSession.Exception {
        return when (this) {
            is WKSpeechSession.Exception -> this
            is BleDisconnectedException -> WKSpeechSession.Exception(253, message)
            is TimeoutException -> WKSpeechSession.Exception(255, message ?: "Audio stream timeout")
            else -> WKSpeechSession.Exception(255, message)
        }
    }

    companion object {
        private const val TAG = "AbMate#SpeechSession"
        private const val APP_AUTO_RELEASE_TIMEOUT_MS = 3_000L
        private const val DEVICE_AUTO_RELEASE_TIMEOUT_MS = 5_000L

        /**
         * Device-origin sessions get 5000 ms to be subscribed, app-origin ones 3000 ms.
         */
        private val WKSpeechSession.Origin.autoReleaseTimeoutMs: Long
            get() = when (this) {
                WKSpeechSession.Origin.APP -> APP_AUTO_RELEASE_TIMEOUT_MS
                WKSpeechSession.Origin.DEVICE -> DEVICE_AUTO_RELEASE_TIMEOUT_MS
            }
    }
}

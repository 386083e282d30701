package glass.relay.app.day

import android.media.AudioManager
import android.os.Build
import glass.relay.app.RelayApplication
import glass.relay.app.RelayPrefs
import glass.relay.app.telemetry.Diag
import glass.relay.bridge.CaptureBus
import glass.relay.bridge.RelayCaptureService
import glass.relay.bridge.attach.ChunkSource
import glass.relay.bridge.attach.LinkUpload
import glass.relay.bridge.calls.PhoneCallWatch
import glass.relay.bridge.day.ArchiveFlushRule
import glass.relay.bridge.day.ArchiveRoute
import glass.relay.bridge.day.DayRecordQueue
import glass.relay.bridge.day.DayRecordUpload
import glass.relay.bridge.day.DayRecorder
import glass.relay.bridge.day.GlassesArchive
import glass.relay.bridge.day.RecordingCutReply
import glass.relay.bridge.glasses.GlassesAudioFunnel
import glass.relay.bridge.link.AppLink
import glass.relay.bridge.link.LinkConfig
import glass.relay.bridge.link.LinkScheduler
import glass.relay.bridge.link.RelaydLink
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * The audio archive for a Day member: records glasses audio into archive files and sends
 * the queued records to the box while the link is open.
 *
 * The recorder has one switch, [DayRecorder.gate]; this class recomputes it whenever
 * capture state, consent or the ability to show the recording notification changes.
 */
class DayRecording(private val app: RelayApplication) {

    private val root = File(app.filesDir, "day")

    /** Runs the archive's scheduled tasks, recovery, call-state changes and drain retries. */
    private val worker = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "relay-day").apply { isDaemon = true }
    }

    /** Sending blocks until the box answers, so it runs on its own thread. */
    private val sender = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "relay-day-send").apply { isDaemon = true }
    }

    /** Cuts are answered on their own thread, apart from the worker and the sender. */
    private val cutter = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "relay-day-cut").apply { isDaemon = true }
    }

    /** Every coroutine in Day is launched here. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Whether the day session reports the link as open. */
    @Volatile
    internal var linkOpen = false

    /** Consecutive failed drains. It is what decides how long the next one waits. */
    @Volatile
    private var drainFailures = 0

    @Volatile
    private var started = false

    private var watching = false

    private val _archiving = MutableStateFlow(false)

    /** Whether an archive file is currently open. */
    val archiving: StateFlow<Boolean> = _archiving.asStateFlow()

    private val boxHeard = object : AppLink.User, RelaydLink.Listener {

        @Volatile
        private var held: RelaydLink? = null

        // The listener is held so detached can remove it from the same link it was added to.
        override fun attached(link: RelaydLink, scheduler: LinkScheduler, config: LinkConfig) {
            held = link
            link.addListener(this)
        }

        override fun detached() {
            held?.removeListener(this)
            held = null
        }

        // Hearing the box resets the failure count, so the next backoff starts again from zero.
        override fun onBoxHeard() {
            linkOpen = true
            drainFailures = 0
            flushSoon()
        }
    }

    /**
     * Archive time comes from System.nanoTime, so wall-clock changes do not move it; a task the
     * worker refuses to schedule is dropped without an error.
     */
    val recorder = DayRecorder(
        archive = GlassesArchive(
            directory = File(root, "archive"),
            now = { System.nanoTime() / 1_000_000L },
            schedule = { delayMs, task ->
                runCatching { worker.schedule({ task() }, delayMs, TimeUnit.MILLISECONDS) }
                Unit
            },
            encoder = { MediaCodecOpusEncoder.make() },
            log = { cause -> Diag.i(TAG, cause) },
        ),
        queue = DayRecordQueue(File(root, "queue")),
        send = ::send,
        log = { cause -> Diag.i(TAG, cause) },
    )

    /**
     * Recompute the gate from the things it depends on. Idempotent; safe to call on every
     * one of them.
     */
    fun refreshGate(running: Boolean = CaptureBus.live.value &&
        !CaptureBus.state.value.paused) {
        val consented = RelayPrefs(app).consentGiven
        val sign = RelayCaptureService.canShowIndicator(app)
        // Recording needs all three: capture running and not paused, consent given, and the
        // notification able to show.
        val record = running && consented && sign

        // Below API 31 there is no mode listener, so the call state is read again on every gate
        // refresh.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            app.getSystemService(AudioManager::class.java)?.let {
                recorder.setPhoneCall(isCall(it.mode))
            }
        }

        // Log why nothing is recorded when only the notification is missing.
        if (running && consented && !sign) {
            Diag.i(TAG, "RelayArchive: not recording — the notification that shows it cannot be posted")
        }

        recorder.setGate(record)
        // The link is watched only once the gate has opened.
        if (record) watchLink()
    }

    /**
     * Wire the recorder to live state. Runs once; later calls do nothing.
     */
    fun start() {
        if (started) return
        started = true

        val archive = recorder.archive
        val queue = recorder.queue

        // The queue may refuse a record; a flush starts only for a record it took, and that result
        // is returned to the archive.
        archive.onClosed = { record ->
            val queued = queue.take(record)
            if (queued) flushSoon()
            queued
        }
        archive.onOpenChanged = { open ->
            _archiving.value = open
            CaptureBus.setArchiving(open)
        }
        // Recover archives left open before taking samples from the glasses.
        worker.execute {
            archive.recover()
            GlassesAudioFunnel.sink = { uplink, samples ->
                recorder.hear(ArchiveRoute.of(uplink), samples)
            }
        }

        // The recorder is told whether a phone call is in progress.
        watchPhoneCalls()

        // Only changes of the combined running state refresh the gate.
        scope.launch {
            // combine emits once both flows have a value, so the gate is also computed once at
            // start, not only on later changes.
            combine(CaptureBus.live, CaptureBus.state) { live, state ->
                live && !state.paused
            }
                .distinctUntilChanged()
                .collect { refreshGate(it) }
        }
    }

    /**
     * Reads the current audio mode; from API 31 on, later changes are followed through a
     * mode listener.
     */
    private fun watchPhoneCalls() {
        val audio = app.getSystemService(AudioManager::class.java) ?: return
        recorder.setPhoneCall(isCall(audio.mode))
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        runCatching {
            // The listener runs on the worker thread. If registering it fails, the call state
            // stays as it was read above, because refreshGate does not read it again on API 31 and
            // later.
            audio.addOnModeChangedListener(worker) { mode ->
                recorder.setPhoneCall(isCall(mode))
            }
        }
    }

    /** Whether the audio mode means a call is in progress. */
    private fun isCall(mode: Int) = PhoneCallWatch.inProgress(mode)

    /**
     * Cut the current recording for [requestID] and pass the outcome to [answer], off the
     * caller's thread.
     */
    fun cut(requestID: String, answer: (RecordingCutReply.Outcome) -> Unit) {
        cutter.execute {
            // Cuts run one at a time on the cutter thread, and answer is called on that thread.
            val outcome = recorder.cut(requestID)
            answer(outcome)
        }
    }

    /** Bytes waiting in the queue to reach the box. */
    fun pendingBytes() = recorder.queue.pendingBytes()

    /**
     * Flush the queue now, waiting up to [FLUSH_GRACE_MS].
     *
     * Null when there is no request channel to the box.
     */
    fun flushNow(): DayRecordQueue.Flush? {
        // Without a request channel, send would throw, so the flush is not attempted.
        app.conversation.boxRequest ?: return null
        return recorder.flush(FLUSH_GRACE_MS)
    }

    /** Watch the link when records are waiting in the queue. */
    fun sendWhenLinked() {
        if (recorder.queue.pending().isNotEmpty()) watchLink()
    }

    private fun watchLink() {
        // Only one watcher is ever started.
        synchronized(this) {
            if (watching) return
            watching = true
        }
        app.conversation.link.add(boxHeard)
        scope.launch {
            // Because of distinctUntilChanged, only a change to open starts a flush; repeated open
            // states do not.
            app.conversation.day.map { it.linkOpen }.distinctUntilChanged().collect {
                linkOpen = it
                if (it) flushSoon()
            }
        }
    }

    /** Start a drain on the sender thread if the flush rule allows it. */
    internal fun flushSoon() {
        // linkOpen is set both by onBoxHeard and by the day flow, so a drain can start from either
        // one.
        if (!ArchiveFlushRule.shouldFlush(linkOpen, syncing = false, flushing = recorder.isFlushing)) {
            return
        }
        sender.execute {
            val flush = recorder.flush()
            // After a drain, try again after the delay the rule returns, if any.
            if (flush != null) {
                // Returns the new failure count and an optional delay in seconds; a null delay
                // means no retry is scheduled.
                val (failures, backoff) = ArchiveFlushRule.afterDrain(
                    drainFailures, failed = flush.error != null, remaining = flush.remaining,
                )
                drainFailures = failures
                backoff?.let { seconds ->
                    runCatching { worker.schedule({ flushSoon() }, seconds.toLong(), TimeUnit.SECONDS) }
                }
            }
        }
    }

    /**
     * Upload one queued record to the box; blocks until the upload is done.
     */
    private fun send(file: File) {
        // Throws IllegalStateException when there is no request channel to the box.
        val request = app.conversation.boxRequest
            ?: error("no link to the box")

        // This blocks the sender thread until the upload finishes, so drains run one at a time.
        runBlocking {
            LinkUpload(DayRecordUpload.FRAMES, request).send(
                id = DayRecordUpload.sessionId(file.name),
                body = ChunkSource.OfFile(file),
                declaring = DayRecordUpload.declaring(file, 131072),
            )
        }
    }

    private companion object {
        const val TAG = "RelayArchive"
    }
}

/** How long [DayRecording.flushNow] lets the flush run, in milliseconds. */
private const val FLUSH_GRACE_MS = 13_000L

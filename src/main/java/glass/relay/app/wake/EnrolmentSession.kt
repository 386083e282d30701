package glass.relay.app.wake

import android.os.Handler
import android.os.Looper
import glass.relay.app.RelayApplication
import glass.relay.app.RelayPrefs
import glass.relay.app.telemetry.Diag
import glass.relay.bridge.wake.AgentName
import glass.relay.bridge.wake.EnrolmentConsent
import glass.relay.bridge.wake.EnrolmentHearing
import glass.relay.bridge.wake.EnrolmentHold
import glass.relay.bridge.wake.EnrolmentQuality
import glass.relay.bridge.wake.EnrolmentRoute
import glass.relay.bridge.wake.EnrolmentSource
import glass.relay.bridge.wake.EnrolmentStep
import glass.relay.bridge.wake.WakeEnrolmentFlow
import glass.relay.bridge.wake.WakeModelFault
import glass.relay.bridge.wake.WakeModelProgress
import glass.relay.bridge.wake.WakeModels
import glass.relay.bridge.wake.WakeTrainedPhrase
import glass.relay.bridge.wake.enrolmentFellBackLine
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Drives one wake-phrase enrolment screen. What it holds is the pure
 * [WakeEnrolmentFlow]; this is everything that actually has to move:
 * the models landing, a take on whichever route is on, and holding the
 * wake word's and the conversation's use of the mic while enrolling.
 *
 * One worker thread runs all of it. Everything the screen renders is in
 * [step], [modelFault], [level] and [stuck].
 */
class EnrolmentSession(
    private val app: RelayApplication,
    val expected: String,
    /** Whether a voiceprint is enrolled alongside the phrase. */
    val keepVoiceprint: Boolean = false,
) {
    /**
     * A single thread serialises every state change, so the worker-only fields need no locks.
     * Being a daemon, it never keeps the process alive.
     */
    private val worker: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "relay-enrol").apply { isDaemon = true }
    }

    /**
     * `prefs` is a getter with no backing field, so it can be read here even though it is declared
     * further down.
     */
    private val phrase: WakeTrainedPhrase = PhoneWakeWord.phraseFor(expected, prefs.agentName)

    /** Picks the mic for each take and learns from the ones it refused. */
    private val route = EnrolmentRoute()

    /**
     * Source and model readiness are snapshots taken at construction.
     */
    private val flow = WakeEnrolmentFlow(
        expected = expected,
        phrase = phrase,
        source = source(),
        modelsReady = modelsReady(),
        consent = EnrolmentConsent(makeWakeWord = true, keepVoiceprint = keepVoiceprint),
        label = AgentName.display(prefs.agentName),
    )

    private val _step = MutableStateFlow(flow.step)
    val step: StateFlow<EnrolmentStep> = _step.asStateFlow()

    /** Why the models failed to arrive, if they did. */
    private val _modelFault = MutableStateFlow<WakeModelFault?>(null)
    val modelFault: StateFlow<WakeModelFault?> = _modelFault.asStateFlow()

    /** The live level of whatever's being recorded, for the beam the user watches while speaking. */
    private val _level = MutableStateFlow(0f)
    val level: StateFlow<Float> = _level.asStateFlow()

    /** Whether the flow reports itself stuck. */
    private val _stuck = MutableStateFlow(false)
    val stuck: StateFlow<Boolean> = _stuck.asStateFlow()

    /** The source a take is underway on, for the card to show, not to decide. */
    var recordingOn: EnrolmentSource = flow.source
        private set

    /** The recorder currently taking, if any. Worker-thread only. */
    private var recorder: EnrolmentRecorder? = null

    /** Ends a take on its own after 3.5 s if the user doesn't. */
    private var autoStop: ScheduledFuture<*>? = null

    /** Bytes landed so far of each model, so progress can sum both. Worker-thread only. */
    private var wakeBytes = 0L
    private var voiceprintBytes = 0L
    private var voiceprintRunning = false

    private val hold = EnrolmentHold(
        screen = UUID.randomUUID().toString(),
        wakeWord = app.wakeWord::holdForEnrolment,
        voice = app.conversation::pauseVoiceForName,
    )

    private val prefs: RelayPrefs get() = RelayPrefs(app)

    private fun modelsReady(): Boolean =
        app.wakeWord.modelsReady(phrase) && (!keepVoiceprint || app.wakeWord.hasVoiceprintModel())

    private fun source(): EnrolmentSource = EnrolmentSource.of(app.glasses.mic.connected())

    fun open() = hold.opened()

    /** Fold an onResume/onPause into the session. */
    fun inFront(front: Boolean) = post {
        // Leaving the foreground finishes the take, so it is checked rather than dropped, before
        // the hold is told.
        if (!front) finishTake()
        hold.inFront(front)
    }

    private fun publish() {
        _step.value = flow.step
        _stuck.value = flow.isStuck
    }

    /**
     * Work posted after close is silently dropped.
     */
    private fun post(body: () -> Unit) {
        tryPost(body)
    }

    /** Queue [body] on the worker; false when the worker no longer takes work. */
    private fun tryPost(body: () -> Unit): Boolean =
        runCatching { worker.execute(body) }.isSuccess

    // === Models ===

    /**
     * Land whatever's missing. Missing means the phrase this train is after,
     * and missing means the voiceprint when this train keeps voices.
     */
    fun prepare() = post {
        // Clears an earlier fault so a retry starts clean.
        _modelFault.value = null
        if (app.wakeWord.modelsReady(phrase)) {
            fetchVoiceprintIfWanted()
            return@post
        }
        app.wakeWord.fetchFor(
            phrase,
            progress = { p -> post { wakeBytes = p.bytesDone; noteProgress(p) } },
            done = { fault -> post {
                if (fault != null) {
                    _modelFault.value = fault
                    publish()
                } else {
                    fetchVoiceprintIfWanted()
                }
            } },
        )
    }

    /** Voiceprint after the phrase. */
    private fun fetchVoiceprintIfWanted() {
        if (!keepVoiceprint || app.wakeWord.hasVoiceprintModel()) {
            flow.modelsArrived()
            publish()
            return
        }
        // A second fetch started behind a running one would count its
        // progress into the same bytes.
        if (voiceprintRunning) return
        voiceprintRunning = true
        app.wakeWord.fetchVoiceprint(
            progress = { p -> post { voiceprintBytes = p.bytesDone; noteProgress(null) } },
            done = { fault -> post {
                voiceprintRunning = false
                _modelFault.value = fault
                if (fault == null) flow.modelsArrived()
                publish()
            } },
        )
    }

    /** Sum both files when both are this train's, so the bar counts one journey. */
    private fun noteProgress(head: WakeModelProgress?) {
        // Without a voiceprint only the phrase's own progress counts. Voiceprint ticks (null head)
        // are not reported to the flow.
        if (!keepVoiceprint) {
            if (head != null) flow.notePreparing(head)
        } else {
            val wake = app.wakeWord
            // Once the wake model has landed, its full size counts, whatever wakeBytes last said.
            // With a 4 MB phrase, a 1 MB voiceprint and 0.5 MB of the voiceprint in, the bar reads
            // 4.5 of 5 MB.
            val done = (if (wake.modelsReady(phrase)) WakeModels.totalBytes(phrase) else wakeBytes) +
                (if (wake.hasVoiceprintModel()) WakeModels.VOICEPRINT.bytes else voiceprintBytes)
            flow.notePreparing(WakeModelProgress(done, WakeModels.totalBytes(phrase) + WakeModels.VOICEPRINT.bytes))
        }
        publish()
    }

    // === Recording ===

    /**
     * Start a take on the mic the route picks. A recorder that doesn't start
     * leaves the phone's mic holding the same take on the same screen.
     */
    fun record() = post {
        // Takes start only from Ready, so repeated taps start nothing.
        if (flow.step !is EnrolmentStep.Ready) return@post
        val chosen = EnrolmentRecorder.choose(app, route.pick(app.glasses.mic.connected()))
        // `phone` is whichever recorder started. If the phone's mic fails too, nothing changes and
        // the step stays Ready.
        val phone = if (chosen.start()) chosen else {
            Diag.i(TAG, enrolmentFellBackLine(chosen.source))
            PhoneEnrolmentRecorder().also { if (!it.start()) return@post }
        }
        recorder = phone
        recordingOn = phone.source
        flow.beganRecording()
        publish()
        forwardLevel(phone)
        // This is null once the worker is shut down. The take then ends only by stop, pause or
        // close.
        autoStop = runCatching { worker.schedule({ finishTake() }, 3500, TimeUnit.MILLISECONDS) }.getOrNull()
    }

    /** Finish the take the user cuts short, no matter what the mic is on. */
    fun stop() = post { finishTake() }

    /** Stop the take, run it through the quality and hearing checks, and publish the verdict. */
    private fun finishTake() {
        // Clearing the recorder first makes a second finish (auto-stop racing the user's stop, or
        // pause) return early, and it ends the level loop's identity check.
        val r = recorder ?: return
        recorder = null
        autoStop?.cancel(false)
        val pcm = r.stop()
        flow.beganThinking()
        publish()

        // A take that fails the quality check is not run past the spotter.
        val fault = EnrolmentQuality.fault(pcm, 16000)
        // heard is null when no spotter is available, and a failed take counts as not heard. The
        // spotter is closed after each take.
        val heard: Boolean? = if (fault != null) false else
            app.wakeWord.spotterFor(phrase)?.let { sp -> EnrolmentHearing.heard(sp, pcm).also { sp.close() } }

        // Only a clean take the spotter heard is turned into a voice embedding.
        val embedding = if (fault != null || heard != true) null else {
            app.wakeWord.voiceEmbedding()?.embed(pcm)
        }

        // One line per take, whatever the outcome, naming the mic it was on.
        val fates = "take on ${r.source.raw}: ${pcm.size} samples, fault=$fault heard=$heard by ${phrase.id}, " +
            "embedding=${embedding != null}"
        Diag.i(TAG, fates)
        flow.offer(fault, heard, System.currentTimeMillis(), embedding)

        // A refusal is about the mic that made it, so the route learns which mic to try next.
        (flow.step as? EnrolmentStep.Refused)?.let { refused ->
            route.refused(r.source, refused.refusal)
            Diag.i(TAG, "take refused: ${refused.refusal} on ${r.source.raw}; " +
                "next on ${route.pick(app.glasses.mic.connected()).raw}")
        } ?: route.heard(r.source)
        publish()
    }

    /** Forward the recorder's level into [level] for the beam while speaking. Every 50 ms. */
    private fun forwardLevel(from: EnrolmentRecorder) {
        runCatching {
            worker.schedule(object : Runnable {
                override fun run() {
                    // The loop ends once this take is finished or replaced, leaving the beam at 0
                    // rather than at the last level.
                    if (recorder !== from) { _level.value = 0f; return }
                    _level.value = from.level.value
                    runCatching { worker.schedule(this, LEVEL_MS, TimeUnit.MILLISECONDS) }
                }
            }, LEVEL_MS, TimeUnit.MILLISECONDS)
        }
    }

    fun retry() = post { flow.retry(); publish() }

    /**
     * The take is good and the user heard it. Written here, off the main
     * thread, and only then does the caller learn it happened.
     */
    fun accept(onSaved: () -> Unit) = post {
        flow.accepted()
        // If accepting doesn't reach Done, nothing is saved and onSaved is never called.
        val done = flow.step as? EnrolmentStep.Done ?: return@post
        // Records the mic the accepted take was actually on, including a phone fallback.
        prefs.wakeEnrolment = done.record.copy(source = recordingOn)
        done.voiceprint?.let { VoiceprintStore(app).save(it) }
        // Let the wake word pick up the new enrolment.
        app.wakeWord.enrolmentChanged()
        publish()
        // onSaved runs on the main thread, only after the enrolment and voiceprint are written.
        Handler(Looper.getMainLooper()).post(onSaved)
    }

    fun reject() = post { flow.rejected(); publish() }

    /** Tear down: drop any take in progress and release the hold. */
    fun close() {
        // The hold is released exactly once: on the worker after any queued work, or directly here
        // when the worker refuses the job.
        val closed = tryPost {
            autoStop?.cancel(false)
            recorder?.stop()
            recorder = null
            hold.closed()
        }
        worker.shutdown()
        // A worker that no longer takes work still has to release the hold.
        if (!closed) hold.closed()
    }

    private companion object {
        const val TAG = "RelayEnrol"
        const val LEVEL_MS = 50L
    }
}

package glass.relay.app.wake

import glass.relay.app.RelayApplication
import glass.relay.app.RelayPrefs
import glass.relay.app.telemetry.Diag
import glass.relay.bridge.glasses.AIGlassesUplink
import glass.relay.bridge.glasses.StreamFirstWakeSource
import glass.relay.bridge.onboarding.WakeEnrolmentGap
import glass.relay.bridge.voice.ChosenWakeSource
import glass.relay.bridge.voice.TalkOnThisPhone
import glass.relay.bridge.wake.HandsFreeWake
import glass.relay.bridge.wake.WakeEngineChoice
import glass.relay.bridge.wake.WakeEngineKind
import glass.relay.bridge.wake.WakeModelFault
import glass.relay.bridge.wake.WakeModelProgress
import glass.relay.bridge.wake.WakeModels
import glass.relay.bridge.wake.WakeSetupGap
import glass.relay.bridge.wake.WakeStatus
import glass.relay.bridge.wake.WakeTrainedPhrase
import glass.relay.bridge.wake.WakeTrainedPhrases
import glass.relay.bridge.wake.WakeWordSpotting

import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * The phone's hands-free wake word — the concrete host behind
 * [HandsFreeWake]. It feeds the machine the chosen audio source,
 * a spotter built for the one trained phrase, and the live
 * consent, quiet, recording, setup-gap and turn-open inputs.
 */
class PhoneWakeWord(private val app: RelayApplication) {

    companion object {
        private const val TAG = "RelayWake"

        /**
         * The one trained phrase the on-device spotter listens for:
         * the trained phrase [WakeEngineChoice] picks for the enrolled
         * phrase and agent name, else the family phrase.
         */
        fun phraseFor(enrolledSpoken: String?, name: String?): WakeTrainedPhrase =
            (WakeEngineChoice.decide(enrolledSpoken, name)
                as? WakeEngineKind.Trained)?.phrase
                ?: WakeTrainedPhrases.HEY_RELAY
    }

    /** Where the OpenWakeWord models live, under the app's no-backup dir. */
    private val directory: File = File(app.noBackupFilesDir, "wake")

    /**
     * The single daemon thread owning the engine's audio work and
     * its scheduled tasks.
     */
    private val worker: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "relay-wake").apply { isDaemon = true }
        }

    /**
     * A second daemon thread for installing model files, keeping
     * downloads off the audio worker.
     */
    private val downloads: ExecutorService =
        Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "relay-wake-models").apply { isDaemon = true }
        }

    /**
     * SupervisorJob keeps one failed watcher coroutine from cancelling the scope, so a later start
     * can still launch.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default,
    )
    private var watching: Job? = null
    @Volatile private var started = false

    /** The tone confirming a recognised wake. */
    private val chime = WakeChimePlayer()

    /** The glasses' wake source: the glasses' mic door, with the
     *  call source for the named glasses. */
    private val glassesSource = StreamFirstWakeSource(
        stream = app.glasses.mic.door("wake"),
        call = CallWakeSource(app) { prefs.glassesName },
        clock = { System.currentTimeMillis() },
        schedule = { delayMs, run ->
            runCatching {
                // runCatching turns a rejected submission into a failed Result rather than an
                // exception thrown into the caller.
                worker.schedule({ run() }, delayMs, TimeUnit.MILLISECONDS)
            }
        },
        log = { Diag.i(TAG, it) },
        note = { Diag.state(TAG, it) },
    )

    /** The routed wake source, chosen by the talk-on-this-phone
     *  switch: the phone's own mic route, or the glasses' source. */
    private val wakeSource = ChosenWakeSource(
        phoneChosen = { prefs.talkOnThisPhone },
        phone = PhoneRouteWakeSource(),
        glasses = glassesSource,
    )

    private val wake = HandsFreeWake(
        source = wakeSource,
        buildEngine = {
            OpenWakeWordSpotter.build(directory, phrase())
        },
        engineName = { phrase().id },
        clock = { System.currentTimeMillis() },
        post = { task -> runCatching { worker.execute { task() } } },
        schedule = { delayMs, task ->
            runCatching {
                // Same as the glasses' schedule: a rejected task is caught and not rethrown.
                worker.schedule({ task() }, delayMs, TimeUnit.MILLISECONDS)
            }
        },
        onWake = ::heard,
        log = { Diag.i(TAG, it) },
        onLevel = app.roomVolume.room::noteRoomLevel,
    )

    /** Set by [stepAside]; OR-ed with the voice session's activity
     *  into the wake gate's turn-open input. */
    private val heldNote = MutableStateFlow(false)

    /**
     * A new RelayPrefs is built on every access rather than held.
     */
    private val prefs: RelayPrefs get() = RelayPrefs(app)

    /** The phrase the spotter is built for, from the enrolled phrase
     *  and the agent name. */
    private fun phrase(): WakeTrainedPhrase =
        phraseFor(prefs.wakeEnrolment?.spoken, prefs.agentName)

    /**
     * The glasses' uplink the wake word listens on, or null while this
     * phone's own mic is the source: the live uplink, else the one it
     * is paused on.
     */
    val door: AIGlassesUplink?
        get() {
            if (prefs.talkOnThisPhone) return null
            // With no live uplink, the uplink the glasses' source is paused on is reported, so
            // null means no glasses uplink at all.
            return glassesSource.uplink ?: glassesSource.pausedOn
        }

    /** The wake machine's observable status. */
    val status: StateFlow<WakeStatus> get() = wake.status

    /**
     * Hold the wake gate as if a turn were open while [on].
     */
    fun stepAside(on: Boolean) {
        heldNote.value = on
    }

    /** Share the wake listener's audio frames with [sink]; returns a
     *  ticket for [stopListeningAlongside], or null. */
    fun listenAlongside(sink: (ShortArray) -> Unit): Int? = wake.listenAlongside(sink)

    fun stopListeningAlongside(ticket: Int) = wake.stopListeningAlongside(ticket)

    /**
     * Bring the watcher up: push the current consent, gap and quiet
     * state, enable the listener, fetch missing models, and follow
     * glasses connections and open turns.
     *
     * A second start cancels the prior watchers before launching new
     * ones.
     */
    fun start() {
        // Set before anything else so talkOnThisPhoneChanged and enrolmentChanged treat the
        // listener as running from here on.
        started = true
        if (TalkOnThisPhone.holdsGlasses(prefs.talkOnThisPhone)) app.glasses.start()
        val conversation = app.conversation
        wake.update {
            it.copy(
                consentAllowsCapture = prefs.consentGiven,
                setupGap = gap(),
                silent = prefs.quiet,
            )
        }
        wake.enable(true)
        fetchModels()
        // Cancelling the previous watcher first keeps a repeated start from leaving two collectors
        // feeding turnOpen and devicesChanged.
        watching?.cancel()
        watching = scope.launch {
            // Each glasses connection makes the listener re-check its devices.
            launch {
                app.glasses.status
                    .map { it.connected }
                    .distinctUntilChanged()
                    .collect { connected -> if (connected) wake.devicesChanged() }
            }

            // A turn is open while the voice session is active or a hold is set.
            combine(
                conversation.voice.map { it.session.active },
                heldNote,
            ) { conversationTurn, callTurn -> conversationTurn || callTurn }
                .distinctUntilChanged()
                .collect { wake.turnOpen(it) }
        }
    }

    /**
     * Apply a live talk-on-this-phone change to a running listener:
     * disable and re-enable it so it moves to the newly chosen
     * source. A no-op before [start].
     */
    fun talkOnThisPhoneChanged() {
        if (!started) return
        // The disable/enable pair makes the machine drop its current source and spotter and pick
        // them up again from the current prefs.
        wake.enable(false)
        wake.enable(true)
    }

    /** Cancel the watchers and disable the listener. */
    fun stop() {
        started = false
        watching?.cancel()
        watching = null
        // The scope is left alive, so start can run again after stop.
        wake.enable(false)
    }

    /**
     * The consent bit changed — fold it into the machine, and tell
     * the conversation when consent was granted.
     */
    fun consentChanged(given: Boolean) {
        wake.update { it.copy(consentAllowsCapture = given) }
        // The conversation is only told on a grant; a withdrawal only updates the machine.
        if (given) app.conversation.consentGranted()
    }

    /** A live capture began or ended — folded into the machine. */
    fun recordingChanged(recording: Boolean) {
        wake.update { it.copy(recording = recording) }
    }

    /** Quiet mode flipped. */
    fun silentChanged(on: Boolean) {
        wake.update { it.copy(silent = on) }
    }

    /** Re-attempt installing the current phrase's models. */
    fun retry() = fetchModels()

    /**
     * Install the current phrase's model files off the UI thread,
     * reporting progress and faults as the setup gap; an enrolment
     * gap takes precedence over both.
     */
    private fun fetchModels() {
        val phrase = phrase()
        // Already-installed models queue no download and leave the current gap as it is.
        if (WakeModels.isInstalled(directory, phrase)) return
        // All installs share the single downloads thread, so this and fetchFor/fetchVoiceprint run
        // one after another, never in parallel.
        downloads.execute {
            // Progress callbacks can repeat the same percent. Only a change of whole percent
            // pushes a machine update, so a long download posts at most about 101 updates (−1
            // never matches a real percent).
            var lastReportedPercent = -1
            val fault = WakeModelInstaller(directory)
                .ensure(phrase) { progress ->
                    if (progress.percent != lastReportedPercent) {
                        lastReportedPercent = progress.percent
                        wake.update {
                            val enrolmentGap = WakeEnrolmentGap.of(
                                prefs.wakeEnrolment, prefs.agentName,
                            )
                            it.copy(
                                setupGap = enrolmentGap
                                    ?: WakeSetupGap.PreparingModel(progress),
                            )
                        }
                    }
                }
            // On success, fault is null and the gap clears to null. On failure, the gap becomes
            // ModelFault. In both cases an enrolment gap, read fresh here, still wins.
            wake.update {
                // Do not clear an enrolment gap with a model-download success.
                val enrolmentGap = WakeEnrolmentGap.of(
                    prefs.wakeEnrolment, prefs.agentName,
                )
                it.copy(
                    setupGap = enrolmentGap ?: fault?.let(WakeSetupGap::ModelFault),
                )
            }
        }
    }

    private fun gap(): WakeSetupGap? {
        // An enrolment gap always comes first. Otherwise, missing models show as preparing at 0 of
        // totalBytes(phrase).
        WakeEnrolmentGap.of(prefs.wakeEnrolment, prefs.agentName)?.let { return it }
        val phrase = phrase()
        return if (WakeModels.isInstalled(directory, phrase)) null else
            WakeSetupGap.PreparingModel(
                WakeModelProgress(0L, WakeModels.totalBytes(phrase)),
            )
    }

    /** The enrolled phrase changed: refresh the gap, restart a running
     *  listener so the spotter is rebuilt, then fetch the new models. */
    fun enrolmentChanged() {
        wake.update { it.copy(setupGap = gap()) }
        if (started) {
            // Re-enabling makes engineFactory run again, and it reads phrase() at build time, so
            // the new enrolment's phrase is used.
            wake.enable(false)
            wake.enable(true)
        }
        fetchModels()
    }

    /** Hold the wake while [screen] records a name. */
    fun holdForEnrolment(screen: String, on: Boolean) {
        wake.recordingName(screen, on)
    }

    /**
     * True only with no enrolment gap and the current phrase's models installed.
     */
    fun isConfigured(): Boolean = gap() == null

    fun modelsReady(phrase: WakeTrainedPhrase): Boolean =
        WakeModels.isInstalled(directory, phrase)

    fun fetchFor(
        phrase: WakeTrainedPhrase,
        progress: (WakeModelProgress) -> Unit,
        done: (WakeModelFault?) -> Unit,
    ) {
        downloads.execute {
            // done runs on the downloads thread, not on the caller's thread.
            done(WakeModelInstaller(directory).ensure(phrase, progress))
        }
    }

    fun spotterFor(phrase: WakeTrainedPhrase): WakeWordSpotting? =
        OpenWakeWordSpotter.build(directory, phrase)

    fun hasVoiceprintModel(): Boolean = WakeModels.hasVoiceprintModel(directory)

    fun fetchVoiceprint(
        progress: (WakeModelProgress) -> Unit,
        done: (WakeModelFault?) -> Unit,
    ) {
        downloads.execute {
            done(WakeModelInstaller(directory).ensureVoiceprint(progress))
        }
    }

    @Volatile private var embedding: SherpaVoiceEmbedding? = null

    /** Load the voiceprint model once. Returns null when it cannot be
     *  created. */
    fun voiceEmbedding(): SherpaVoiceEmbedding? {
        // Double-checked load: the volatile read skips the lock once a model exists, and the
        // second check inside the lock stops two callers from both creating one. A null from
        // create is not cached, so every later call tries again.
        embedding?.let { return it }
        synchronized(this) {
            embedding?.let { return it }
            return SherpaVoiceEmbedding.create(directory)?.also { embedding = it }
        }
    }

    /**
     * A recognised wake word: play the chime, then open voice in the
     * conversation with the audio heard ahead of it.
     */
    private fun heard(ahead: List<ShortArray>) {
        // The chime plays before voice opens.
        chime.play()
        app.conversation.openVoiceFromWake(ahead)
    }
}

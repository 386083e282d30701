package glass.relay.bridge.wake

import glass.relay.bridge.voice.AudioLevelMeter
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Owns the wake word: which microphone feed reaches the spotter, and when.
 *
 * The feed is opened when the policy says listen, paused on hold and closed
 * when the policy says off. The spotter is built on first need and released
 * again once hands-free is no longer wanted.
 *
 * State changes arrive through `post`; frames arrive on the audio thread
 * through [heard].
 */
class HandsFreeWake(
    private val source: WakeAudioSource,

    /** The engine to build, or null when it cannot be built. */
    private val buildEngine: () -> WakeWordSpotting?,

    /** The engine's name for the status and the log. */
    private val engineName: () -> String,
    private val clock: () -> Long,
    private val post: (() -> Unit) -> Unit,
    private val schedule: (delayMs: Long, task: () -> Unit) -> Unit,

    /** Called when the word is heard, with the audio kept before it. */
    private val onWake: (preRoll: List<ShortArray>) -> Unit,
    private val log: (String) -> Unit = {},

    /** The level of every frame the spotter hears (see [AudioLevelMeter]). */
    private val onLevel: (Float) -> Unit = {},
) : WakeAudioSource.Events {

    /** What was actually done with the microphone, as opposed to what the policy asked for. */
    private enum class Route { Closed, Paused, Reading }

    // Only listen, hold and off move this. It starts Closed to match a source that has not been
    // opened.
    private var route = Route.Closed

    private var engine: WakeWordSpotting? = null

    /** Screens recording the name; hands-free stays off while any of them is up. */
    private val namers = HashSet<String>()

    /** The spotter's listener. Written on the posting thread and read on the audio thread. */
    @Volatile
    private var listener: WakeWordListener? = null

    /**
     * Whether frames may be handed to the spotter at all. Written on the posting
     * thread and read on the audio thread.
     */
    @Volatile
    private var feeding = false

    // This is read and written only inside synchronized(this). Tickets start at 1 and are never
    // reused.
    private var nextTicket = 0

    /** Sinks that receive the microphone frames beside the spotter, keyed by ticket. */
    @Volatile
    private var alongside: Map<Int, (ShortArray) -> Unit> = emptyMap()

    private val preRoll = WakePreRoll<ShortArray>()

    private val _status = MutableStateFlow(WakeStatus())
    val status: StateFlow<WakeStatus> = _status

    private var conditions = WakeWordConditions()

    /** Until this time the voice turn counts as open after the word was heard. */
    private var openingUntilMs = 0L

    /** The source refused to open or was lost; cleared when the devices change. */
    private var refused = false

    init {
        // Registers this object for lost, interrupted and devicesChanged before any state change
        // can be posted.
        source.events = this
    }

    // -- the body tells us what it knows -------------------------------------

    fun update(change: (WakeWordConditions) -> WakeWordConditions) = post {
        conditions = change(conditions)
        decide()
    }

    fun enable(on: Boolean) = update { it.copy(enabled = on) }

    /** Hands-free stays off for as long as the name is being recorded on [screen]. */
    fun recordingName(screen: String, up: Boolean) = post {
        // The set reports whether it changed, so a repeated "up", or a "down" for an unknown
        // screen, neither logs nor decides again.
        if (if (up) namers.add(screen) else namers.remove(screen)) {
            log(
                if (up) "RelayWake: the name is being recorded \u2014 off until its screen goes"
                else "RelayWake: the name screen went",
            )
            decide()
        }
    }

    /** Whether a voice turn is open on the glasses. */
    fun turnOpen(open: Boolean) = post {
        // A turn reporting in ends the grace that followed the word.
        openingUntilMs = 0
        conditions = conditions.copy(voiceTurnOpen = open)
        decide()
    }

    override fun lost() = post {
        log("RelayWake: the glasses went away")
        refused = true
        decide()
    }

    override fun interrupted(on: Boolean): Unit = post {
        // A repeated report changes nothing, so a second "on" does not schedule another retry.
        if (conditions.sessionInterrupted == on) return@post
        conditions = conditions.copy(sessionInterrupted = on)
        log("RelayWake: interrupted=$on")
        // Not every interruption reports its end, so assume it over after a while.
        if (on) schedule(HandsFreeWake.INTERRUPTION_RETRY_MS) { interrupted(false) }
        decide()
    }

    override fun devicesChanged() = post {
        // A device change is the only thing that clears a refusal, which lets the next decide try
        // the source again.
        refused = false
        decide()
    }

    // -- the one decision -----------------------------------------------------

    private fun decide() {
        val now = clock()
        val wanted = conditions.enabled && namers.isEmpty()

        // Build lazily, and only when hands-free is wanted.
        if (wanted && conditions.setupGap == null && engine == null) {
            // Nothing is built while setupGap is set. A null result is logged, and building is
            // tried again on the next decide.
            engine = buildEngine()
            if (engine == null) log("RelayWake: engine ${engineName()} refused to build")
        } else if (!wanted && engine != null) {
            // Release the engine once it is no longer wanted.
            listener = null
            // The listener is dropped before closing, so the audio thread stops feeding an engine
            // that is being closed.
            engine?.close()
            engine = null
        }

        // Example: the word heard at 1000 ms sets openingUntilMs to 9000, so a decide at 5000
        // still treats the turn as open even if no turn has reported in.
        val effective = conditions.copy(
            enabled = wanted,
            enginePresent = engine != null,
            connected = !refused && source.available(),
            voiceTurnOpen = conditions.voiceTurnOpen || openingUntilMs > now,
        )
        val policy = WakeWordPolicy.decide(effective)

        when (policy) {
            WakeWordDecision.Listen -> listen()
            WakeWordDecision.Hold -> hold()
            is WakeWordDecision.Off -> off()
        }

        // The status reports what happened: if listening was wanted but did not
        // start, report the decision as it stands without the microphone.
        val reported = when {
            policy != WakeWordDecision.Listen -> policy
            // Listening was decided but the source is not reading, so the status shows what the
            // policy says without a microphone.
            route != Route.Reading -> WakeWordPolicy.decide(effective.copy(connected = false))
            else -> WakeWordDecision.Listen
        }
        val next = WakeStatus(
            decision = reported,
            listening = route == Route.Reading,
            engine = engine?.let { engineName() },
        )
        // The status is published and logged only on a real change, so repeated decides stay
        // quiet.
        if (next != _status.value) {
            log("RelayWake: ${next.decision} listening=${next.listening}")
            _status.value = next
        }
    }

    private fun listen() {
        if (route == Route.Reading) return
        // Without a built engine the route stays as it is.
        val engine = this.engine ?: return

        // A fresh listener each session.
        val fresh = WakeWordListener(engine, clock, { post { heardWord() } })
        listener = fresh
        // This is set before opening, because the source may deliver frames as soon as it opens,
        // and heard drops every frame while this is false.
        feeding = true

        if (!source.open { heard(it) }) {
            // Refused: remember it and stay closed until the devices change.
            feeding = false
            listener = null
            // This makes connected false on later decides until devicesChanged.
            refused = true
            route = Route.Closed
            log("RelayWake: the call would not open on the glasses")
            return
        }
        route = Route.Reading
        fresh.start()
        log(
            "RelayWake: engine=${engineName()} listening; " +
                "deaf for ${WakeFrames.millisecondsBeforeFirstScore} ms while it primes",
        )
    }

    private fun hold() {
        // Frames stop reaching the spotter at once; the listener is kept so
        // listening can resume.
        feeding = false
        if (route == Route.Reading) {
            listener?.let { log(it.statsLine()) }
            source.pause()
            route = Route.Paused
        }
    }

    private fun off() {
        feeding = false
        if (route != Route.Closed) {
            listener?.let { log(it.statsLine()) }
            source.close()
            route = Route.Closed
        }
        // Drain the pre-roll so stale audio does not go ahead of the next wake.
        preRoll.take(clock())
    }

    // -- the spoken word ------------------------------------------------------

    /**
     * Adds a sink that receives the microphone frames while listening. Returns its
     * ticket, or null when not listening.
     */
    fun listenAlongside(sink: (ShortArray) -> Unit): Int? = synchronized(this) {
        if (route != Route.Reading || !feeding) return null
        val ticket = ++nextTicket
        // The map is replaced, never changed in place, so the audio thread keeps iterating the
        // copy it already read.
        alongside = alongside + (ticket to sink)
        ticket
    }

    fun stopListeningAlongside(ticket: Int) {
        synchronized(this) { alongside = alongside - ticket }
    }

    internal fun heard(samples: ShortArray) {
        // This is checked first, so while the feed is held or closed each frame is dropped for the
        // sinks, the level and the pre-roll as well.
        if (!feeding) return
        alongside.values.forEach { it(samples) }
        onLevel(AudioLevelMeter.rms(samples))
        preRoll.keep(samples, clock())
        listener?.let {
            it.feed(samples)
            it.dueReport()?.let(log)
        }
    }

    private fun heardWord() {
        // The word is handled on the posting thread. If the feed was held or closed in the
        // meantime, the late detection is ignored.
        if (!feeding) return
        // Hand on the audio kept before the word.
        val beside = preRoll.take(clock())
        log("RelayWake: heard ${engineName()}; ${beside.size} chunks go ahead of the conversation")
        openingUntilMs = clock() + OPENING_GRACE_MS
        // Decide again once the grace has ended.
        schedule(OPENING_GRACE_MS) { post { decide() } }
        // This runs before onWake so that the grace already counts when the receiver runs.
        decide()
        onWake(beside)
    }

    companion object {
        /** After this long an interruption is assumed to be over. */
        const val INTERRUPTION_RETRY_MS = 15_000L

        /** After the word is heard, the voice turn counts as open for this long. */
        const val OPENING_GRACE_MS = 8_000L
    }
}

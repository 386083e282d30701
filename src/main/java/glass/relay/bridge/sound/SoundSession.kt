package glass.relay.bridge.sound

import glass.relay.bridge.conversation.SilentMode
import glass.relay.bridge.link.RelayEnvelope
import java.io.File
import org.json.JSONObject

/**
 * The carriage for `sound.*`, and the only owner of what the phone is playing.
 *
 * It decides on its own ground — refuse while [SilentMode] forbids, last request wins, one
 * thing at a time — and then hands the phone a [Player] to make the sound. `start` is
 * asynchronous because the phone's playback callbacks are, so a request claims "sounding" the
 * moment it is accepted rather than the moment the medium confirms; a `sound.stop` in between
 * still has something to stop, and a playback failure can still tear down what it found.
 *
 * The medium is the phone's ([Player]). Everything worth deciding is decided here.
 */
class SoundSession(
    private val send: (type: String, payload: JSONObject) -> Unit,
    private val player: Player?,
    private val streamDir: File?,
    private val silent: () -> SilentMode,
    private val post: (() -> Unit) -> Unit,
    private val log: (String) -> Unit = {},
    private val later: (Long, () -> Unit) -> Unit = { _, _ -> },
    private val now: () -> Long = System::currentTimeMillis,
) {
    /** What the phone's audio is doing: the hooks behind which turn-taking pauses and resumes. */
    interface Player {
        fun start(request: SoundRequest, stream: SoundStream?, started: (SoundOutcome) -> Unit, ended: () -> Unit)
        /**
         * Default no-ops: a player without pause or resume still lets the session track paused
         * state.
         */
        fun pause() {}
        fun resume() {}
        fun stop(): Boolean
        /**
         * With no position, progress falls back to the last position seen, or reports nothing.
         */
        fun position(): SoundPosition? = null
    }

    /** Where playback is, and how long the sound runs when the medium knows. */
    data class SoundPosition(val positionMs: Long, val durationMs: Long?)

    /** The claim on `sound.play` requests and its trail of where they go. [claims] is asked
     *  first; for a claimed request the watcher then hears whether it started, was refused,
     *  and when it stopped. */
    interface Watcher {
        fun claims(request: SoundRequest): Boolean
        fun started(requestID: String)
        fun refused(requestID: String, refusal: SoundRefusal)
        fun stopped(requestID: String)
    }

    private var sounding: String? = null
    private var title = ""
    private var playing = false
    private var pausedForTalking = false
    private var pausedForFocus = false
    private var loading = false
    private var listening = false
    private var answering = false
    private var progress: SoundProgress? = null
    private var lastAt: SoundPosition? = null
    @Volatile private var stream: SoundStream? = null

    /** Whether the current request's story is the watcher's; frozen at acceptance. */
    private var claimed = false

    /** What is sounding, published for the service. */
    data class NowPlaying(val requestID: String, val title: String, val playing: Boolean)

    @Volatile var nowPlaying: NowPlaying? = null
        private set

    /** Fires when [nowPlaying] changes. */
    @Volatile var onChange: ((NowPlaying?) -> Unit)? = null

    /** Hears about claimed requests (see [Watcher]); null when nothing watches. */
    var watcher: Watcher? = null

    /** Progress reports for the current tagged sound. */
    @Volatile var onProgress: ((SoundProgressReport) -> Unit)? = null

    /** Handles `sound.play` and `sound.stop`; false for any other type. */
    fun receive(envelope: RelayEnvelope): Boolean {
        when (envelope.type) {
            "sound.play" -> SoundRequest.decode(envelope.payload)?.let(::play)
            "sound.stop" -> {
                // An undecodable stop is still claimed as handled (true), but no `sound.result` is
                // sent because there is no request ID to answer.
                val request = SoundStopRequest.decode(envelope.payload) ?: return true
                // The request's ID is only echoed in the result. Whatever is sounding is stopped,
                // and `Stopped` carries whether anything was.
                send("sound.result", SoundOutcome.Stopped(silence()).payload(request.requestID))
            }
            else -> return false
        }
        return true
    }

    /** Feed a streamed chunk to the current stream; dropped when there is none. */
    fun take(chunk: SoundChunk) {
        stream?.take(chunk)
    }

    /** Stop this request, only while it is the one playing. */
    fun stop(requestID: String): Boolean = if (sounding == requestID) silence() else false

    /** Stop whatever is playing, for any reason. */
    fun stopAll(): Boolean = silence()

    /** The conversation's two flags, fed by the service as the engine reports them. */
    fun conversation(listening: Boolean, answering: Boolean) {
        // Unchanged flags skip the gate, so repeated reports cause no extra pause, resume or
        // publish.
        if (this.listening == listening && this.answering == answering) return
        this.listening = listening
        this.answering = answering
        gate()
    }

    /** The user paused playback directly. That overrides turn-taking for the same reason stopping
     *  does: a gate that resumed what the wearer paused would be taking control off them. */
    fun userPaused() {
        // With nothing sounding there is nothing to pause and no progress to report.
        sounding ?: return
        player?.pause()
        report(SoundProgressEvent.Paused)
        playing = false
        pausedForTalking = false
        pausedForFocus = false
        publish()
    }

    /** The user resumed directly; the gate keeps owning the next move from here. */
    fun userResumed() {
        if (sounding == null || playing) return
        player?.resume()
        playing = true
        pausedForTalking = false
        pausedForFocus = false
        gate()
        publish()
    }

    /** Audio focus was lost. Transient is a pause we own, so we remember it and give the sound
     *  back; anything more final stops the session. */
    fun focusLost(transient: Boolean) {
        sounding ?: return
        if (!transient) {
            log("Sound: another player took the audio for good; stopping")
            silence()
            return
        }
        if (playing) {
            player?.pause()
            report(SoundProgressEvent.Paused)
            playing = false
            pausedForFocus = true
            publish()
        } else if (pausedForTalking || loading) {
            pausedForFocus = true
        }
    }

    fun focusGained() {
        // Only a pause this session made for focus is undone. A user pause clears `pausedForFocus`
        // and so stays paused.
        if (!pausedForFocus || sounding == null) return
        pausedForFocus = false
        // If the conversation took the floor while focus was away, the talking owns the resume.
        if (SoundConditions(listening = listening, answering = answering).conversationHasTheFloor) {
            pausedForTalking = true
            return
        }
        player?.resume()
        playing = true
        publish()
    }

    // - - - - - - - - - - - Request handling - - - - - - - - - - -

    private fun play(request: SoundRequest) {
        // Whatever is playing goes first: last request wins, and a refusal still silences.
        val claimed = watcher?.claims(request) ?: false
        // The claim is read first, but `silence` works off the previous request's frozen
        // `claimed`, so the watcher hears `stopped` for the old request, not this one.
        silence()

        if (!silent().allows(SilentMode.Act.Sound)) {
            answer(claimed, request, SoundOutcome.Refused(SoundRefusal.Silent))
            return
        }

        val chosen = player
        if (chosen == null) {
            answer(claimed, request, SoundOutcome.Refused(SoundRefusal.Unplayable))
            return
        }

        val stream = when (val source = request.source) {
            is SoundRequest.Source.Stream -> {
                val dir = streamDir
                if (dir == null) {
                    // No directory to spool to, so the request cannot be placed: a fact about
                    // this phone, reported as such.
                    answer(claimed, request, SoundOutcome.Refused(SoundRefusal.Unplayable))
                    return
                }
                dir.mkdirs()
                // Only letters, digits, '-' and '_' reach the file name, so separators in an ID
                // cannot place the spool outside `dir`. For example, "a/../b" becomes "ab".
                val safe = request.requestID.filter { it.isLetterOrDigit() || it == '-' || it == '_' }
                SoundStream(
                    requestID = request.requestID,
                    total = source.bytes,
                    file = File(dir, "sound-$safe"),
                    want = { offset, length -> send("sound.want", SoundRequest.want(request.requestID, offset, length)) },
                )
            }
            else -> null
        }

        // State is set before `start`, so a `sound.stop` or `silence` arriving before the phone's
        // callback already finds this request to tear down.
        sounding = request.requestID
        title = request.title
        this.claimed = claimed
        this.stream = stream
        loading = true
        chosen.start(
            request = request,
            stream = stream,
            started = { outcome -> post {
                // A newer request or a stop has replaced this one. The watcher is not told, and
                // state belonging to the current request is left alone.
                if (sounding != request.requestID) {
                    // Superseded while it was loading; its result is still sent.
                    send("sound.result", outcome.payload(request.requestID))
                    return@post
                }
                loading = false
                // This uses the `claimed` captured at acceptance, not the field, which a later
                // request may have overwritten.
                answer(claimed, request, outcome)
                if (outcome is SoundOutcome.Playing) {
                    request.tag?.let {
                        progress = SoundProgress(it, now())
                        look(request.requestID)
                    }
                    if (pausedForFocus) player?.pause() else playing = true
                    // A non-empty `what` from the phone replaces the requested title.
                    if (outcome.what.isNotEmpty()) title = outcome.what
                    gate()
                    publish()
                } else if (outcome is SoundOutcome.Refused) {
                    // A refusal after acceptance tears down the claimed state. A claimed request
                    // therefore hears `refused` and then `stopped`.
                    silence()
                }
            } },
            ended = { post {
                // The phone decides when a sound is over; we only announce it, and only if it is
                // the sound we still think is playing.
                if (sounding == request.requestID) {
                    report(SoundProgressEvent.Ended)
                    silence()
                }
            } },
        )
        // Published as sounding but not playing until the phone confirms.
        publish()
    }

    /** Send the result, and tell the watcher when the request is its own. */
    private fun answer(claimed: Boolean, request: SoundRequest, outcome: SoundOutcome) {
        if (claimed) when (outcome) {
            is SoundOutcome.Playing -> watcher?.started(request.requestID)
            is SoundOutcome.Refused -> watcher?.refused(request.requestID, outcome.refusal)
            is SoundOutcome.Stopped -> {}
        }
        send("sound.result", outcome.payload(request.requestID))
    }

    /** Look where we are every few seconds while the request is still the one sounding. */
    private fun look(requestID: String) {
        // Ticks every 5000 ms. The chain ends once the request is superseded or `silence` clears
        // `progress`.
        later(5000L) { post {
            if (sounding != requestID || progress == null) return@post
            // Only look at what the phone said is playing.
            if (playing) report(SoundProgressEvent.Tick)
            look(requestID)
        } }
    }

    /** Fold what the phone is doing into the progress and hand on whatever report it yields.
     *  The last position seen is kept for when the player can no longer say where it is. */
    private fun report(event: SoundProgressEvent) {
        val folding = progress ?: return
        // If the player reports no position, the last one seen is used. With neither, no report is
        // made.
        val here = player?.position()?.also { lastAt = it } ?: lastAt ?: return
        // A zero or negative duration is treated as unknown.
        val durationMs = here.durationMs?.takeIf { it > 0L }
        // An ending is reported at the full duration. For example, position 59800 of 60000 reports
        // 60000, so a finished sound reads as complete.
        val ms = if (event == SoundProgressEvent.Ended && durationMs != null) durationMs else here.positionMs
        val report = folding.note(event, ms, durationMs, now()) ?: return
        onProgress?.invoke(report)
    }

    /** The one rule: pause for turn-taking, resume when it clears. */
    private fun gate() {
        sounding ?: return
        val conditions = SoundConditions(playing, pausedForTalking, listening, answering)
        when (SoundGate.decide(conditions)) {
            SoundAction.PauseForTalking -> {
                player?.pause()
                report(SoundProgressEvent.Paused)
                playing = false
                pausedForTalking = true
            }
            SoundAction.Resume -> {
                pausedForTalking = false
                if (pausedForFocus) return
                player?.resume()
                playing = true
            }
            null -> return
        }
        publish()
    }

    private fun silence(): Boolean {
        val was = sounding ?: return false
        // The final report is taken before `progress` and `lastAt` are cleared and before the
        // player stops, while a position is still available.
        report(SoundProgressEvent.Stopped)
        progress = null
        lastAt = null
        player?.stop()
        sounding = null
        stream?.close()
        stream = null
        playing = false
        pausedForTalking = false
        pausedForFocus = false
        loading = false
        // `claimed` is cleared before the watcher is called, so a `silence` re-entered from
        // `stopped` sees nothing claimed.
        val watched = claimed
        claimed = false
        if (watched) watcher?.stopped(was)
        publish()
        return true
    }

    private fun publish() {
        val id = sounding
        val current = id?.let { NowPlaying(it, title, playing) }
        // Data-class equality suppresses `onChange` when ID, title and playing state are
        // unchanged.
        if (current == nowPlaying) return
        nowPlaying = current
        onChange?.invoke(current)
    }
}

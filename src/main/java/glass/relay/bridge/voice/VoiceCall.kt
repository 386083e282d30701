/*
 * Runs one voice conversation, and the answers that come back, on the thread behind post. Public
 * calls and link frames are wrapped in post, frames go through receive, and microphone chunks go
 * through heard to the link as voice.audio. begin takes the streamed path when the box's voice is
 * live; otherwise beginTranscribing uses the phone's dictation, and finish with release tears down
 * either path. Reply slices pass through VoiceReplyQueue and PlaybackTally to the conversation's
 * speaker, or, with no conversation, to an outside speaker lent by answerSpeaker. Most changes end
 * in publish, which rebuilds the snapshot and pushes it to onChange.
 */
package glass.relay.bridge.voice

import glass.relay.bridge.link.Cancellable
import glass.relay.bridge.link.LinkScheduler
import glass.relay.bridge.link.RelayEnvelope
import glass.relay.bridge.link.RelaydLink
import glass.relay.bridge.wake.BareWake
import glass.relay.bridge.wake.SpeechCue
import glass.relay.bridge.wake.SpeechCueMoment
import glass.relay.bridge.wake.TurnVoice
import glass.relay.bridge.wake.VoiceEmbedding
import glass.relay.bridge.wake.VoiceReading
import glass.relay.bridge.wake.Voiceprint
import java.util.Locale
import org.json.JSONObject

/** Named once so the record line and anything that parses one of these agrees. */
fun streamStoppedLine(why: String, sent: Any, dropped: Any): String =
  "voice: stopped streaming ($why) sent=$sent dropped=$dropped"

/**
 * The conversation in the phone's hand: the microphone's audio goes to the box as
 * `voice.audio`, and the answer comes back in `voice.reply` slices to the speaker. When the
 * box's voice is not live, the phone's own recogniser sends the words instead.
 *
 * Everything that changes state runs inside [post], on one thread; [state] is a snapshot
 * in a single volatile field so readers never touch the object's fields.
 */
class VoiceCall(
    private val link: RelaydLink,
    private val scheduler: LinkScheduler,
    private val post: (() -> Unit) -> Unit,
    private val lastLine: () -> String? = { null },
    /** The start of an answer that was cut while it could be heard. */
    private val onCut: (Long) -> Unit = {},
    /** The words the phone's recogniser heard, as they are sent. */
    private val onHeard: (String) -> Unit = {},
    private val log: (String) -> Unit = {},
    /** The lines said every time the conversation runs where it ought to. */
    private val routine: (String) -> Unit = log,
    /** The microphone and speaker a translation is heard and played with. */
    private val translationAudio: (() -> Pair<VoiceMicrophone?, VoiceSpeaker?>?)? = null,
    private val voiceActivity: VoiceActivity? = null,
    private val talkOver: () -> Boolean = { true },
    /** The speaker an answer plays on when no conversation is open; null drops such answers. */
    private val answerSpeaker: (() -> VoiceSpeaker?)? = null,
    /** What keeps the conversation open besides talking in it. */
    private val holds: () -> Set<ConversationIdle.Hold> = { emptySet() },
    /** What is about to leave the phone's microphone, silenced while deaf. */
    private val onUplink: (MicChunk) -> Unit = {},
    /** The answer's own audio as it plays; null when it stops. */
    private val answerSound: (VoiceReplySlice?) -> Unit = {},
    private val voiceEmbedding: () -> VoiceEmbedding? = { null },
    /** The known voices; an empty list skips telling who spoke. */
    private val voiceprints: () -> List<Voiceprint> = { emptyList() },
    /** What was put in front of the wearer's ear. */
    private val onPlayed: (PlaybackReport) -> Unit = {},
    /** An answer slice that was kept rather than played because the call is silent. */
    private val onKept: () -> Unit = {},
) : RelaydLink.Listener {

    // Guards turnVoice: noteTurnAudio, clearTurnVoice and whoSpoke each take this lock, so the
    // dictation's audio callback and the readers never work on the turn's audio at the same
    // moment.
    private val voiceLock = Any()

    // Replaced whole by publish and never edited in place. Because it is volatile, a reader on
    // another thread sees the latest snapshot.
    @Volatile
    var state: VoiceCallState = VoiceCallState()
        private set

    /** Pushed on the posting thread to repaint. */
    @Volatile
    var onChange: ((VoiceCallState) -> Unit)? = null

    // Reads the snapshot, so it only changes at the next publish, not the moment session changes.
    val active: Boolean get() = state.session.active

    // Guards attach, so the call is added to the link's listeners once, until detach clears it.
    private var listening = false
    // Whether the microphone's own canceller was on, taken from the echo result of start. It makes
    // echoCancelled true and heads echoLine.
    private var platformCancelled = false
    // Sampled from talkOver() when streaming or a translation starts. A later change to the
    // setting only applies at the next start.
    private var talkOverOn = false

    /** Held by the wearer: the uplink sends silence. */
    private var muted = false

    /** Held while the name is recorded: nothing is heard. */
    private var paused = false

    /** Deaf from either hand — the one test the uplink asks. */
    private val deaf: Boolean get() = muted || paused

    // Null means slices are not being held. A list collects voice.reply envelopes in arrival order
    // until releaseSlices replays them through receive. cut and voice.stop drop the list with its
    // contents.
    private var heldSlices: MutableList<RelayEnvelope>? = null

    /** The last uplink-under-the-answer line, so a line is written only when it changes. */
    private var lastEchoLine: String? = null

    // The microphone and speaker belong to the open conversation. release stops, flushes and
    // releases them and sets both to null.
    private var microphone: VoiceMicrophone? = null
    private var speaker: VoiceSpeaker? = null

    /** The speaker an answer plays on while no conversation owns one. */
    private var outside: VoiceSpeaker? = null
    // The phone's recogniser. When it is null and the box's voice goes away mid-stream, the
    // conversation ends with VoiceOff instead of falling back to transcribing.
    private var dictation: VoiceDictation? = null

    // The last voice.state from the box. begin does nothing but publish while it is still null,
    // and the first voice.state then calls begin for an opening session.
    private var voice: VoiceSessionState? = null
    // The two ways a conversation runs. begin sets streaming and beginTranscribing sets
    // transcribing, each switch ends one before starting the other, and finish clears both.
    private var streaming = false
    private var transcribing = false

    // The last translate.state. receive compares it with the next one, so only the edges of on and
    // off start or end a translation.
    private var translation: TranslateState = TranslateState()
    // True while this call holds a microphone for translation; only beginTranslation sets it.
    private var translating = false
    // Reaches the snapshot. It is set when a translation could not start or lost its microphone,
    // and cleared when one begins.
    private var notice: TranslationNotice? = null

    private var linkOpen = false
    // Set when the first slice plays; nothing here clears it again.
    private var answered = false
    // True while the screen waits for another device. open clears it and goes on opening even
    // though a session is active.
    private var awaitingDevice = false
    private var byWake = false
    private var wakePhrase: String? = null
    // Set once anything is heard or the bare wake is sent, so sendBareWake sends the wake phrase
    // at most once per opening.
    private var saidThisTurn = false
    // Set by streamedLine and consumed by the next voice.reply that gets past the early checks: it
    // is read and set back to null before admit, whatever admit says.
    private var streamedAnnouncement: Boolean? = null

    // closedAt and askedAt make an answer arriving within CLOSING_WINDOW_MS of a close or an ask
    // count in the cue's Moment. Zero means no such moment.
    private var closedAt = 0L
    // Stamped when the wearer ends a running conversation, and cleared when a slice plays while
    // nothing was audible.
    private var askedAt = 0L
    // When hearing resumed after the name screen; quietMs counts silence from it when it is later
    // than openedAt.
    private var heardAgainAt = 0L

    // The closing words on the screen, cleared by dismissEndSentence or audioGivenBack.
    private var endSentence: VoiceTurnEnd.Sentence? = null
    // The last non-null sentence of any end. It is kept even when a fault holds endSentence back,
    // so audioGivenBack can tell which words were shown.
    private var lastSentence: VoiceTurnEnd.Sentence? = null
    private var lastEnd: VoiceTurnEnd? = null

    // When the bounds were armed, and zero when they are not. tick receives it as its stamp and
    // ignores polls from a stamp that no longer matches.
    private var openedAt = 0L
    private var wakeBound = false
    private var wakeLong = false
    // Null means the conversation has no ceiling; DuplexConversation.tapCeilingMs chooses it.
    private var tapCeiling: Long? = null
    // Keeps the held-past-ceiling line to one per conversation.
    private var ceilingHeldLogged = false
    // The holds last logged, so the "stays open" line is written only when the set changes.
    private var lastIdleHeld: Set<ConversationIdle.Hold> = emptySet()

    // poll is the 500 ms bounds check, doneTick reports a finished answer and quietTick
    // republishes when playback should have ended. Each is cancelled before it is replaced.
    private var poll: Cancellable? = null
    private var doneTick: Cancellable? = null
    private var quietTick: Cancellable? = null

    // True while watchForTalkingOver is listening under an answer. Arming resets both detectors
    // once, and disarming resets them again.
    private var bargeArmed = false
    private var turnVoice = TurnVoice()
    // Bumped by every listen and stopListening; dictated drops events carrying an older number.
    private var listenGeneration = 0

    // Volatile because publish is not called here and it is read for each slice.
    @Volatile
    private var silent = false

    // Counts slices admitted to play, including those kept while silent, because the increment
    // comes before the silent check. A baseline read before and after a wait shows whether any
    // slice played in between.
    @Volatile
    var slicesPlayed = 0
        private set

    // The screen's session, replaced by raised, minimised, asked, failed and follow rather than
    // changed.
    private var session = VoiceScreenSession()

    /** Speech heard before the conversation opened, sent once it has. */
    private var ahead: List<MicChunk> = emptyList()

    private val queue = VoiceReplyQueue()
    private val uplink = VoiceUplink()
    private val partials = PartialUplink()
    // A var because startBounds gives each conversation a fresh SpeechSpan.
    private var span = SpeechSpan()
    private val bargeIn = BargeInDetector()
    private val tally = PlaybackTally()

    // Counts chunks not sent: those dropped under the answer and realtime sends that returned
    // null. Reset at each start.
    private var dropped = 0

    /** Idempotent: listens to the link once. */
    fun attach() {
        // A second attach does nothing while attached.
        if (listening) return
        link.addListener(this)
        listening = true
    }

    // end and releaseOutside are posted in that order, but the listener is removed right away on
    // the caller's thread, so frames that arrive after this are not posted at all.
    fun detach() {
        end()
        post { releaseOutside() }
        link.removeListener(this)
        listening = false
    }

    fun open(
        microphone: VoiceMicrophone,
        speaker: VoiceSpeaker,
        dictation: VoiceDictation? = null,
        ahead: List<MicChunk> = emptyList(),
        byWake: Boolean = false,
        wakePhrase: String? = null,
    ) = post {
        // A conversation already open is raised rather than opened twice.
        if (session.active && !awaitingDevice) {
            // The conversation already open keeps its own speaker, so the one handed in is let go.
            speaker.release()
            session = session.raised()
            publish()
            return@post
        }
        awaitingDevice = false
        // An answer playing with no conversation is stopped and its speaker freed before this
        // conversation claims the audio.
        cutOutside("a conversation opened")
        closedAt = 0L
        askedAt = 0L
        endSentence = null
        lastSentence = null
        this.microphone = microphone
        this.speaker = speaker
        this.dictation = dictation
        clearTurnVoice()
        // The recogniser's raw audio goes into turnVoice, which whoSpoke later reads.
        dictation?.onAudio { block, rate -> noteTurnAudio(block, rate) }
        this.ahead = ahead
        this.byWake = byWake
        this.wakePhrase = wakePhrase
        saidThisTurn = false
        val asked = session.asked(lastLine())
        // A conversation opened by the wake word starts minimised.
        session = if (byWake) asked.minimised() else asked
        muted = false
        publish()
        // If no voice.state has arrived yet, begin only publishes, and the first voice.state calls
        // begin again because the session is still opening.
        begin()
    }

    /** Opens the screen while another device is about to hold the conversation. */
    fun awaitDevice(byWake: Boolean = false) = post {
        // Does nothing while a conversation is active. A later open finds awaitingDevice set and
        // skips the raise branch.
        if (session.active) return@post
        cutOutside("a conversation opened")
        val asked = session.asked(lastLine())
        session = if (byWake) asked.minimised() else asked
        awaitingDevice = true
        publish()
    }

    fun moveTo(microphone: VoiceMicrophone, speaker: VoiceSpeaker) = post {
        // Without a stream there is nothing to move; only the new speaker is released.
        if (!streaming) { speaker.release(); return@post }
        // The old devices are stopped and let go before the switch, and answerSound(null) says the
        // answer's sound stopped.
        this.microphone?.stop()
        this.speaker?.flush()
        this.speaker?.release()
        answerSound(null)
        this.microphone = microphone
        this.speaker = speaker
        // start returns null when the device refuses. Its refusal then picks NotTheGlasses over
        // CouldNotOpen.
        val echo = microphone.start { chunk -> post { heard(chunk) } }
        if (echo == null) {
            val refusal = microphone.refusal
            finish(
                VoiceTurnEnd.LINK_LOST,
                "the new device would not open",
                if (refusal != null) VoiceFault.NotTheGlasses(refusal) else VoiceFault.CouldNotOpen,
            )
            return@post
        }
        // The new microphone's canceller decides echo handling from here on, and the echo line is
        // logged afresh.
        platformCancelled = echo.cancelled
        lastEchoLine = null
        log("voice: moved to another device, platformCancelled=$platformCancelled")
        publish()
    }

    fun end() = post {
        // A screen that was only waiting for a device is reset to a fresh session with no finish,
        // because nothing was running.
        if (awaitingDevice) {
            awaitingDevice = false
            session = VoiceScreenSession()
            publish()
            return@post
        }
        // Stamped only when something was running, so an answer arriving within 30 s can count as
        // answering the ask.
        if (streaming || transcribing) askedAt = scheduler.now()
        finish(VoiceTurnEnd.USER, "ended on the phone")
        session = session.minimised()
        publish()
    }

    /** Another app or a call took the audio. */
    fun audioTaken(callExpected: Boolean = false) = post {
        // Nothing to interrupt when neither path is running.
        if (!streaming && !transcribing) return@post
        // callExpected only changes the log line and what showsNotice decides about the closing
        // words.
        finish(
            VoiceTurnEnd.AUDIO_INTERRUPTED,
            if (callExpected) "the calls chapter's own call took the audio" else "a call or another app took the audio",
            sentence = VoiceTurnEnd.showsNotice(VoiceTurnEnd.AUDIO_INTERRUPTED, callExpected),
        )
    }

    /** Clears the closing words about an interruption once the audio is back. */
    fun audioGivenBack() = post {
        val shown = lastSentence
        // lastSentence is cleared when it was the interruption's words, and interruptionIsOver
        // then decides whether endSentence goes too.
        if (shown == VoiceTurnEnd.AUDIO_INTERRUPTED.sentence) lastSentence = null
        if (!VoiceTurnEnd.interruptionIsOver(endSentence, shown, lastSentence)) return@post
        endSentence = null
        publish()
    }

    fun raise() = post {
        session = session.raised()
        publish()
    }

    fun minimise() = post {
        session = session.minimised()
        publish()
    }

    fun dismissEndSentence() = post {
        if (endSentence == null) return@post
        endSentence = null
        publish()
    }

    fun setSilent(on: Boolean) = post {
        // Nothing is published. Turning silence off resumes nothing already flushed; only later
        // slices play.
        silent = on
        // Whatever was leaving either speaker stops here.
        if (on) {
            speaker?.flush()
            outside?.flush()
            answerSound(null)
        }
    }

    fun setMuted(on: Boolean) = post {
        // Ignored with no conversation running, and when the state already matches.
        if (!streaming && !transcribing) return@post
        if (muted == on) return@post
        muted = on
        // The recogniser is stopped for real rather than ignored.
        if (transcribing) {
            // While transcribing, muting stops the recogniser; unmuting restarts it unless paused,
            // and a failed restart ends the conversation. While streaming, deaf makes heard send
            // silence instead.
            if (on) stopListening() else if (!paused && !listen()) finish(VoiceTurnEnd.RECOGNIZER_STOPPED, "the recogniser would not start again", VoiceFault.CouldNotListen)
        }
        publish()
    }

    fun pauseListening(on: Boolean) = post {
        // No publish is made here. A paused recogniser is stopped, and an unpause restarts it only
        // when not muted.
        if (paused == on) return@post
        paused = on
        if (on) {
            // Nothing is heard while the name is being recorded.
            routine("voice: hearing nothing while the name is recorded")
            if (transcribing) stopListening()
            return@post
        }
        // quietMs counts from this stamp, so the time on the name screen is not counted as
        // silence.
        heardAgainAt = scheduler.now()
        routine("voice: hearing again, the name screen went")
        if (transcribing && !muted && !listen()) {
            finish(VoiceTurnEnd.RECOGNIZER_STOPPED, "the recogniser would not start again", VoiceFault.CouldNotListen)
        }
    }

    fun refused() = post {
        // Marks a fresh session failed with MicrophoneOff; no device is touched.
        session = VoiceScreenSession()
            .asked(lastLine())
            .failed(VoiceFault.MicrophoneOff)
        publish()
    }

    fun cutForMovingOn() = bargeIn()

    /** The wearer is talking over the answer: stop it at the speaker. */
    fun bargeIn() = post { cut() }

    // Shared by bargeIn and talking over the answer, which both stop the answer at the speaker.
    private fun cut() {
        // Slices held for an announcement belong to the answer being stopped.
        heldSlices = null
        // Captured before queue.barge so onCut receives the start of the take being stopped.
        val startedAtMs = queue.startedAtMs
        // When barge yields no answer, nothing is flushed, reported or sent.
        val answer = queue.barge(scheduler.now()) ?: return
        speaker?.flush()
        answerSound(null)
        // With no conversation streaming, the outside speaker is released; while one streams, it
        // is only flushed.
        if (!streaming) {
            releaseOutside()
        } else {
            outside?.flush()
        }
        // A cut goes to onPlayed only. Unlike played, no voice.played frame is sent for it.
        tally.cut(scheduler.now(), routeNow())?.let(onPlayed)
        onCut(startedAtMs)
        link.send("voice.barge", JSONObject().put("answer", answer))
        publish()
    }

    // Counts as cancelled only with talk-over on and some canceller at work: the platform's, the
    // microphone's own, or an echo floor carried by the chunk.
    private fun echoCancelled(chunk: MicChunk): Boolean =
        talkOverOn && (platformCancelled || microphone?.cancelling == true || chunk.echo?.floor != null)

    // Ordered so that talk-over switched off wins over any canceller.
    private fun echoLine(cancelled: Boolean): String = when {
        !talkOverOn -> "not cancelled — switched off in Advanced"
        platformCancelled -> "cancelled — the platform's canceller on this microphone"
        cancelled -> "cancelled — the software canceller's own measure"
        else -> "not cancelled — the software canceller has not measured itself working"
    }

    // Decides whether a chunk is held back while the answer is audible, and logs the reason when
    // it changes.
    private fun dropsUnderAnswer(audible: Boolean, duplex: Boolean, cancelled: Boolean): Boolean {
        // Only a duplex stream outside translation logs the reason. Its dropsUplinkAudio call
        // passes translating false, duplex true and the talk-over setting.
        if (audible && duplex && !translating) {
            val drops = DuplexConversation.dropsUplinkAudio(audible, false, true, talkOverOn)
            val line = (if (drops) "dropped — " else "sent — ") + echoLine(cancelled)
            // Written when it changes, not for every chunk.
            if (line != lastEchoLine) {
                lastEchoLine = line
                routine("voice: uplink under the answer — $line")
            }
            return drops
        }
        // Every other case passes the real translating and duplex flags, with talk-over as false.
        return DuplexConversation.dropsUplinkAudio(audible, translating, duplex, false)
    }

    private fun watchForTalkingOver(chunk: MicChunk, audible: Boolean, cancelled: Boolean) {
        val activity = voiceActivity
        // The detector only works on cancelled pcm16 at 16000 Hz, the same values as
        // VoiceAudioFormat.PCM16 and GLASSES_RATE.
        val canHear = activity != null && cancelled && chunk.codec == "pcm16" && chunk.sampleRate == 16000
        if (audible && canHear) {
            // Reset once on arming, so speech heard under an earlier answer does not count toward
            // this one.
            if (!bargeArmed) {
                activity!!.reset()
                bargeIn.reset()
                bargeArmed = true
                log("barge: listening for the wearer under the answer")
            }
            val floats = MicLevel.floats(chunk.data)
            val observation = BargeInObservation(
                scheduler.now(),
                floats.size * 1000 / 16000,
                activity!!.hears(floats),
                MicLevel.rms(floats),
                chunk.echo?.floor,
            )
            // When the detector says the wearer spoke over the answer, the answer is cut at once.
            if (bargeIn.heard(observation, true, true)) {
                val residue = observation.echoFloor
                    ?.let { "an echo floor of ${"%.4f".format(Locale.ROOT, it)}" }
                    ?: "the answer's own residue"
                log("barge: the wearer talked over the answer — ${"%.3f".format(Locale.ROOT, observation.residual)} left over $residue")
                cut()
            }
        } else if (bargeArmed) {
            bargeArmed = false
            bargeIn.reset()
            activity?.reset()
        }
    }

    /** Sends the wake phrase itself as the message when nothing followed it. */
    private fun sendBareWake(now: Long): Boolean {
        if (saidThisTurn) return false
        val text = BareWake.utterance("", byWake, 1, wakePhrase) ?: return false
        // Set before final_, so a null utterance from final_ still blocks a second try this turn.
        saidThisTurn = true
        val utterance = HandsetUtterance.final_(text, now, 0f) ?: return false
        log("voice: nothing followed the wake word — sending it as the message")
        onHeard(text)
        // Tags the utterance with the speaker when whoSpoke has a verdict.
        whoSpoke()?.putOn(utterance)
        clearTurnVoice()
        link.send("utterance", utterance)
        return true
    }

    private fun beginTranslation() {
        // A running conversation is ended and minimised first, because the translation takes the
        // microphone.
        if (streaming || transcribing) {
            finish(VoiceTurnEnd.USER, "a translation began")
            session = session.minimised()
        }
        // Audio is asked for only when the box's voice is live and translationAudio was given.
        val pair = if (voice?.live == true) translationAudio?.invoke() else null
        val echo = pair?.first?.start { chunk -> post { heard(chunk) } }
        // On success the stream runs in translate mode; startBounds is not called here.
        if (pair != null && echo != null) {
            microphone = pair.first
            speaker = pair.second
            platformCancelled = echo.cancelled
            talkOverOn = talkOver()
            lastEchoLine = null
            uplink.reset()
            dropped = 0
            streaming = true
            translating = true
            notice = null
            log("translate: holding the microphone, two-way=${translation.isTwoWay}")
            return
        }
        // On failure the speaker from the pair is released, the notice is set and the box is asked
        // to turn translation off.
        pair?.second?.release()
        notice = TranslationNotice.CannotHearTheRoom
        setTranslating(false, "")
        log("translate: could not open a microphone for it")
    }

    private fun endTranslation(said: TranslationNotice?, end: VoiceTurnEnd, why: String) {
        if (!translating) return
        translating = false
        // A non-null notice also asks the box to turn translation off; null is passed when the box
        // itself ended it.
        if (said != null) {
            notice = said
            setTranslating(false, "")
        }
        // sentence is false, so no closing words are shown for a translation.
        finish(end, why, sentence = false)
    }

    fun setTranslating(on: Boolean, theirs: String) {
        // Not posted: the frame is sent at once from the calling thread.
        link.send("translate.set", TranslateState.payload(on, theirs))
    }

    fun dropToOneWay() = post {
        if (translation.isOn && translation.isTwoWay) {
            notice = TranslationNotice.CannotReachTheRoom
            // Sends on with an empty language; TranslateState.payload then omits theirs.
            setTranslating(true, "")
            publish()
        }
    }

    // Reads translation outside post, so it sees whatever the posting thread last stored.
    fun wantsSpeaker(wearerWantsSpeaker: Boolean): Boolean =
        TranslationOutput.wanted(translation, wearerWantsSpeaker) == OutputOverride.Speaker

    /** The recorder lost the microphone. */
    fun microphoneLost(now: MicrophoneSource) = post {
        // A translation that loses its microphone ends with a notice before the conversation is
        // checked.
        if (translating) {
            endTranslation(TranslationNotice.MicrophoneClosed, VoiceTurnEnd.LINK_LOST, "the microphone closed")
            return@post
        }
        if (!streaming && !transcribing) return@post
        finish(
            VoiceTurnEnd.LINK_LOST,
            "the glasses went away",
            VoiceFault.NotTheGlasses(now),
        )
    }

    override fun onState(state: RelaydLink.State) {
        post {
            linkOpen = state == RelaydLink.State.Open
            publish()
        }
    }

    override fun onFrame(envelope: RelayEnvelope) {
        // Filtered before posting, so unrelated frames never queue on the posting thread.
        if (envelope.type !in VoiceFrame.SERVER && envelope.type != "translate.state") return
        post { receive(envelope) }
    }

    /** One admission point for every voice frame from the box. */
    private fun receive(envelope: RelayEnvelope) {
        val now = scheduler.now()
        when (envelope.type) {
            "voice.stop" -> {
                val stop = VoiceStop.decode(envelope) ?: return
                // Held slices belong to the answer being stopped, so they are dropped with it.
                heldSlices = null
                // Audibility is read before the stop, so onCut fires only for a stop while the
                // answer could be heard.
                val was = queue.audible(now)
                val cutTake = queue.startedAtMs
                val outcome = queue.stop(stop, now)
                if (outcome.flush) {
                    speaker?.flush()
                    answerSound(null)
                    if (!streaming) {
                        releaseOutside()
                    } else {
                        outside?.flush()
                    }
                }
                if (outcome.flush && was) onCut(cutTake)
                if (outcome.flush) {
                    (if (was) tally.cut(now, routeNow()) else tally.take(now, routeNow()))?.let(::played)
                }
                log("voice: stopped ${outcome.answer.ifEmpty { "the answer" }} (${stop.because})")
            }

            "voice.reply" -> {
                // Held rather than refused while an announcement waits.
                heldSlices?.let { it.add(envelope); return }
                val slice = VoiceReplySlice.decode(envelope) ?: return
                // With no conversation streaming, an answer plays outside only when nothing else owns the screen.
                if (!streaming && (session.active || transcribing || answerSpeaker == null)) return
                val stream = streamedAnnouncement
                streamedAnnouncement = null
                // Read before admit, so the cue and askedAt see whether an answer was already
                // sounding.
                val wasAudible = queue.audible(now)
                when (val out = queue.admit(slice, now)) {
                    is VoiceReplyQueue.Admit.Play -> {
                        val playsOn = if (streaming) speaker else outsideSpeaker()
                        // No outside speaker: the whole answer is stopped in the queue, so its
                        // later slices are not admitted.
                        if (playsOn == null && !streaming) {
                            queue.stop(VoiceStop(slice.answer, "no speaker"), now)
                            log("voice: an answer with no conversation open had nowhere to play")
                            publish()
                            return
                        }
                        answered = true
                        slicesPlayed++
                        // The cue sounds only on the outside speaker, before the answer begins.
                        val cue = !silent && playsOn != null && playsOn != speaker &&
                            SpeechCueMoment.plays(SpeechCueMoment.Moment(
                                stream,
                                streaming,
                                closedAt != 0L && now - closedAt < CLOSING_WINDOW_MS,
                                askedAt != 0L && now - askedAt < CLOSING_WINDOW_MS,
                                wasAudible,
                            ))
                        if (!wasAudible) askedAt = 0L
                        if (cue) {
                            playsOn?.cue()
                            // The queue is told to hold for the cue's full length.
                            queue.holdFor(SpeechCue.totalMs())
                        }
                        // While silent, the slice is kept and onKept called, yet it is still
                        // counted, tallied and timed.
                        if (!silent && playsOn != null) {
                            playsOn.play(out.slice)
                            answerSound(out.slice)
                        } else if (silent) {
                            onKept()
                        }
                        armQuietTick(now)
                        tally.played(out.slice, now, routeNow())?.let(::played)
                        // A final slice arms doneTick to report the answer once the queue runs
                        // dry.
                        if (out.answerEnded) armDone(now)
                    }
                    VoiceReplyQueue.Admit.Ended -> armDone(now)
                    is VoiceReplyQueue.Admit.Skip -> {
                        log("voice: skipped a slice, ${out.why}")
                        // A dropped replayed final leaves the answer unreported otherwise.
                        if (slice.isReplay && slice.isFinal && slice.answer.isNotEmpty()) {
                            report(PlaybackReport(slice.answer, 0, 0, 0, null, routeNow(), routeNow()))
                        }
                    }
                }
            }

            "voice.state" -> {
                val next = VoiceSessionState.decode(envelope) ?: return
                voice = next
                // During translation a lost voice ends the translation; nothing else in the
                // conversation changes.
                if (translating) {
                    if (!next.live) endTranslation(
                        TranslationNotice.MicrophoneClosed,
                        VoiceTurnEnd.RECOGNIZER_STOPPED,
                        "the box's voice went away: ${next.why}",
                    )
                    publish()
                    return
                }
                // A session waiting on the first voice.state opens now.
                if (session.opening && !streaming && !transcribing) {
                    begin()
                } else if (streaming && !next.live) {
                    // The phone's recogniser takes over when there is one.
                    if (dictation != null) {
                        endStreaming("the box's voice went away: ${next.why}")
                        beginTranscribing()
                    } else {
                        finish(
                            VoiceTurnEnd.RECOGNIZER_STOPPED,
                            "the box's voice went away: ${next.why}",
                            VoiceFault.VoiceOff(next.why),
                        )
                    }
                } else if (transcribing && next.live) {
                    endTranscribing()
                    begin()
                }
            }

            "translate.state" -> {
                val next = TranslateState.decode(envelope) ?: return
                val was = translation
                translation = next
                when {
                    // Only the off-to-on edge starts a translation, and only the on-to-off edge
                    // ends one this call holds.
                    next.isOn && !was.isOn && !translating -> beginTranslation()
                    !next.isOn && translating -> endTranslation(null, VoiceTurnEnd.USER, "the box ended the translation")
                }
            }

            "voice.session" -> {
                val end = LongSession.decode(envelope) ?: return
                if (translating) { publish(); return }
                val duplex = streaming && voice?.isDuplex == true
                // For a running conversation opened by the wake word, long lifts the bounds and
                // anything else closes it.
                if (wakeBound && openedAt != 0L && (streaming || transcribing)) {
                    if (end.long) {
                        wakeLong = true
                        log("voice: long session on — idle and ceiling bounds lifted until stop or bye (${end.because})")
                    } else {
                        closedAt = now
                        finish(VoiceTurnEnd.WAKE_BYE, "the box closed it: ${end.because}")
                    }
                } else if (DuplexConversation.boxCloses(end.long, false, duplex)) {
                    closedAt = now
                    finish(VoiceTurnEnd.WAKE_BYE, "the box closed it: ${end.because}")
                } else {
                    log("voice: long session ${if (end.long) "asked for" else "ended"} with no wake session open — nothing to hold (${end.because})")
                }
            }

            else -> {}
        }
        // Early returns above skip this publish, for example when a frame fails to decode.
        publish()
    }

    private fun begin() {
        val state = voice
        // No voice.state yet: the screen is published and the first voice.state calls begin.
        if (state == null) { publish(); return }
        if (!state.live) {
            // Without the box's voice, the phone's recogniser is used when there is one.
            if (dictation != null) {
                beginTranscribing()
                return
            }
            session = session.failed(VoiceFault.VoiceOff(state.why))
            release(); publish(); return
        }
        // Without a microphone there is nothing to start; the session stays opening.
        val mic = microphone ?: return

        val echo = mic.start { chunk -> post { heard(chunk) } }
        if (echo == null) {
            val refusal = mic.refusal
            session = session.failed(if (refusal != null) VoiceFault.NotTheGlasses(refusal) else VoiceFault.CouldNotOpen)
            release(); publish(); return
        }
        // From here streaming is on, and heard starts sending chunks.
        platformCancelled = echo.cancelled
        talkOverOn = talkOver()
        lastEchoLine = null
        uplink.reset()
        dropped = 0
        streaming = true
        // Does nothing when the bounds were already armed, as when transcribing handed back.
        startBounds(state.isDuplex)
        val held = ahead
        ahead = emptyList()
        // Only a duplex box hears the speech that came before the conversation opened.
        if (state.isDuplex && held.isNotEmpty()) {
            for (chunk in held) heard(chunk)
            log("voice: the word went ahead of the conversation — ${held.size} chunks")
        }
        session = session.follow(true)
        log("voice: open, duplex=${state.isDuplex} platformCancelled=$platformCancelled talkOver=$talkOverOn rate=${state.uplinkRate}")
        publish()
    }

    private fun heard(chunk: MicChunk) {
        // Late chunks after the stream stopped are ignored.
        if (!streaming) return
        val state = voice ?: return
        val now = scheduler.now()
        // Counts as level 0 while deaf or not pcm16, so muted audio never counts as speech for the
        // idle bounds.
        span.note(if (!deaf && chunk.codec == "pcm16") MicLevel.rms(MicLevel.floats(chunk.data)) else 0f, now)
        (if (deaf) MutedAudio.silenced(chunk) else chunk)?.let(onUplink)

        val audible = queue.audible(now)
        val cancelled = echoCancelled(chunk)
        if (!translating && !paused) watchForTalkingOver(chunk, audible, cancelled)
        // A barge-in above may have changed what is streaming.
        if (!streaming) return

        if (dropsUnderAnswer(audible, state.isDuplex, cancelled)) {
            dropped++
            return
        }

        // While deaf, silence is sent in the chunk's place, and nothing is sent if silenced yields
        // null.
        val guts = if (deaf) MutedAudio.silenced(chunk) ?: return else chunk
        val body = uplink.payload(guts, state.uplinkRate) ?: return
        if (!state.isDuplex) {
            link.send("voice.audio", body)
            return
        }
        // A duplex box takes audio over the realtime channel, and a refused realtime send counts
        // as dropped.
        if (link.sendRealtime("voice.audio", body) == null) dropped++
    }

    /** Recognising on this phone while the box's voice is not live. */
    private fun beginTranscribing() {
        transcribing = true
        muted = false
        partials.reset()
        clearTurnVoice()
        dictation?.onAudio { block, rate -> noteTurnAudio(block, rate) }

        // While paused, transcribing starts without listening; pauseListening(false) starts the
        // recogniser later.
        if (!paused && !listen()) {
            transcribing = false
            val refusal = dictation?.refusal
            val fault = if (refusal != null) VoiceFault.NotTheGlasses(refusal) else VoiceFault.CouldNotListen
            session = session.failed(fault)
            release(); publish(); return
        }
        session = session.follow(true)
        // Does nothing when the bounds were already armed by the stream this replaces.
        startBounds(false)
        log("voice: the box's voice is not live; recognising on this phone")
        publish()
    }

    /** Arms the idle and ceiling bounds once per conversation. */
    private fun startBounds(duplex: Boolean) {
        // Bounds are armed once per conversation: openedAt stays set until release.
        if (openedAt != 0L) return
        val now = scheduler.now()
        openedAt = now
        wakeBound = byWake
        tapCeiling = DuplexConversation.tapCeilingMs(byWake, duplex)
        wakeLong = false
        span = SpeechSpan()
        lastIdleHeld = emptySet()
        ceilingHeldLogged = false
        poll?.cancel()
        poll = null
        // Polls only when there is a bound to enforce: a wake session or a ceiling.
        if (wakeBound || tapCeiling != null) schedulePoll(now)
    }

    private fun schedulePoll(stamp: Long) {
        // The stamp rides along, so a poll from an earlier conversation finds a different openedAt
        // and stops.
        poll = scheduler.schedule(500L) { post { tick(stamp) } }
    }

    /** Ends the conversation when it has gone quiet or run past its ceiling. */
    private fun tick(stamp: Long) {
        // A stale stamp or a stopped conversation ends the polling, because no new poll is
        // scheduled.
        if (openedAt != stamp || !(streaming || transcribing)) return
        val now = scheduler.now()
        val openMs = now - stamp
        val quiet = quietMs(now)

        if (wakeBound) {
            if (!wakeLong) {
                val duplex = streaming && voice?.isDuplex == true
                if (DuplexConversation.wakeReachesCeiling(duplex, quiet, openMs)) {
                    finish(VoiceTurnEnd.WAKE_SESSION_LIMIT, "the wake ceiling: ${quiet / 1_000} s since anyone spoke, ${openMs / 1_000} s open")
                    return
                }
                // Example: 31,000 ms of quiet while not paused ends it as WAKE_IDLE with "31 s".
                // The name screen keeps it open.
                if (quiet >= 30_000L && !paused) {
                    finish(VoiceTurnEnd.WAKE_IDLE, "nobody spoke and nothing was said for ${quiet / 1_000} s")
                    return
                }
            }
        } else {
            val ceiling = tapCeiling ?: return
            // Checked once past the ceiling or 7,200,000 ms open; reachesCeiling decides, and the
            // holds can keep it open.
            if (quiet >= ceiling || openMs >= 7_200_000L) {
                val held = conversationHolds(now)
                if (ConversationIdle.reachesCeiling(quiet, openMs, ceiling, held)) {
                    log("voice: the conversation reaches its ceiling — ${quiet / 1_000} s since anyone spoke, ${openMs / 1_000} s open")
                    finish(VoiceTurnEnd.CONVERSATION_LIMIT, "the ceiling")
                    return
                }
                if (!ceilingHeldLogged) {
                    ceilingHeldLogged = true
                    log("voice: past the ten-minute ceiling, held by the first meeting")
                }
            }
            // Past 30 s of quiet, ConversationIdle.closes weighs the holds; otherwise the
            // conversation stays open.
            if (quiet >= 30_000L && !paused) {
                val held = conversationHolds(now)
                if (ConversationIdle.closes(quiet, held)) {
                    log("voice: the conversation closes — ${ConversationIdle.line(quiet, held)}")
                    finish(VoiceTurnEnd.WAKE_IDLE, "nobody in it")
                    return
                }
                // Said when what keeps it open changes.
                if (held != lastIdleHeld) log("voice: the conversation stays open — ${ConversationIdle.line(quiet, held)}")
                lastIdleHeld = held
            }
        }

        // Polling goes on only when nothing above ended the conversation.
        schedulePoll(stamp)
    }

    private fun conversationHolds(now: Long): Set<ConversationIdle.Hold> {
        val held = holds().toMutableSet()
        // An answer being heard keeps the conversation open.
        if (queue.audible(now)) held += ConversationIdle.Hold.ANSWERING
        return held
    }

    /** Silence, as the conversation measures it: from anyone speaking, and from any answer being heard. */
    private fun quietMs(now: Long): Long {
        // Quiet is the smallest of: time since speech in span (or since openedAt when span has
        // none), the queue's quiet and time since hearing resumed. Example: openedAt 10,000, now
        // 50,000, no span tail, no queue quiet: 40,000; with heardAgainAt 45,000 it drops to
        // 5,000.
        val spoke = span.tailMs(now) ?: maxOf(0L, now - openedAt)
        var quiet = spoke
        queue.quietMs(now)?.let { quiet = minOf(quiet, it) }
        // After the name screen, the quiet is counted from when hearing resumed.
        if (heardAgainAt > openedAt) quiet = minOf(quiet, maxOf(0L, now - heardAgainAt))
        return quiet
    }

    // Noted at the threshold, so text from the recogniser counts as speech in span even without a
    // level.
    private fun noteSpeech(now: Long) = span.note(span.threshold, now)

    private fun listen(): Boolean {
        // Without dictation it returns false, which callers treat as a failed start.
        val dictation = dictation ?: return false
        val generation = ++listenGeneration
        partials.reset()
        return dictation.listen { event -> post { dictated(generation, event) } }
    }

    private fun stopListening() {
        // A new generation makes any late event from the stopped run ignored.
        listenGeneration++
        dictation?.stop()
    }

    private fun dictated(generation: Int, event: DictationEvent) {
        if (!transcribing || generation != listenGeneration) return
        val now = scheduler.now()
        when (event) {
            is DictationEvent.Partial -> {
                if (event.text.isNotBlank()) noteSpeech(now)
                // A null from partials means nothing is sent for this partial.
                val text = partials.next(event.text, now) ?: return
                link.send("utterance", HandsetUtterance.partial(text, now))
                return
            }
            is DictationEvent.Heard -> {
                if (event.text.isNotBlank()) {
                    saidThisTurn = true
                    noteSpeech(now)
                }
                // final_ may return null; then nothing is sent, but the recogniser still restarts.
                val utterance = HandsetUtterance.final_(event.text, now, event.confidence)
                if (utterance != null) {
                    onHeard(utterance.getString("text"))
                    whoSpoke()?.putOn(utterance)
                    clearTurnVoice()
                    link.send("utterance", utterance)
                }
                // The recogniser is restarted after each final unless deaf; a failed restart ends
                // the conversation.
                if (!deaf && !listen()) {
                    finish(VoiceTurnEnd.RECOGNIZER_STOPPED, "the recogniser would not start again", VoiceFault.CouldNotListen)
                }
            }
            is DictationEvent.Stopped -> {
                when (val after = AfterDictation.of(event.error)) {
                    AfterDictation.ListenAgain -> {
                        // A stop that wants another listen first tries the bare wake phrase, which
                        // is sent at most once per turn.
                        sendBareWake(now)
                        if (!deaf && !listen()) {
                            finish(VoiceTurnEnd.RECOGNIZER_STOPPED, "the recogniser would not start again", VoiceFault.CouldNotListen)
                        }
                    }
                    is AfterDictation.Stop -> finish(
                        VoiceTurnEnd.RECOGNIZER_STOPPED,
                        "the recogniser stopped: ${event.error}",
                        after.fault,
                    )
                }
            }
        }
        publish()
    }

    private fun endTranscribing() {
        if (!transcribing) return
        stopListening()
        // onAudio(null) stops the turn's audio from reaching noteTurnAudio.
        dictation?.onAudio(null)
        clearTurnVoice()
        transcribing = false
        muted = false
    }

    /** A close on purpose is routine; anything else goes to the log. */
    private fun closeLine(end: VoiceTurnEnd, fault: VoiceFault?): (String) -> Unit =
        if (end.endsOnPurpose && fault == null) routine else log

    private fun noteTurnAudio(block: ShortArray, rate: Int) {
        synchronized(voiceLock) { turnVoice.note(block, rate) }
    }

    private fun clearTurnVoice() {
        synchronized(voiceLock) { turnVoice.clear() }
    }

    /** Who spoke this turn, read from the turn's audio against the known voiceprints. */
    private fun whoSpoke(): VoiceReading? {
        val prints = voiceprints()
        if (prints.isEmpty()) return null
        val embedding = voiceEmbedding() ?: return null
        // Copied under the lock so the reading runs without holding it; the time it takes is
        // logged.
        val taken = synchronized(voiceLock) { turnVoice.copy() }
        val started = scheduler.now()
        val reading = taken.reading(embedding, prints)
        val took = scheduler.now() - started
        val speech = "%.1f".format(Locale.ROOT, taken.speechSeconds)
        if (reading != null) {
            log("RelayTurn: the voice was ${reading.speaker} score=${"%.2f".format(Locale.ROOT, reading.score)} speech=${speech}s took=${took}ms")
        } else {
            log("RelayTurn: no verdict on the voice speech=${speech}s took=${took}ms")
        }
        return reading
    }

    private fun endStreaming(why: String) {
        if (!streaming) return
        // Ends the turn toward the box but keeps the session, speaker and bounds, because the
        // recogniser takes over next.
        link.send("voice.audio", uplink.endOfTurn(null, null))
        log(streamStoppedLine(why, uplink.sent, dropped))
        streaming = false
        muted = false
        microphone?.stop()
        speaker?.flush()
    }

    private fun finish(
        end: VoiceTurnEnd,
        why: String,
        fault: VoiceFault? = null,
        sentence: Boolean = true,
    ) {
        // Ending bookkeeping only applies when something was running. endSentence is held back by
        // a fault or by sentence being false.
        if (streaming || transcribing) {
            lastEnd = end
            endSentence = if (fault == null && sentence) end.sentence else null
            end.sentence?.let { lastSentence = it }
            log("voice: ended ${end.wire}${span.line(scheduler.now())}")
        }
        // Translation cannot outlive the conversation that drew it.
        if (translating) {
            translating = false
            setTranslating(false, "")
        }
        if (streaming) {
            link.send("voice.audio", uplink.endOfTurn(null, null))
            closeLine(end, fault)("voice: closed ($why), sent ${uplink.sent}, dropped $dropped")
        }
        if (transcribing) {
            closeLine(end, fault)("voice: closed ($why), recognising on this phone")
        }
        endTranscribing()
        streaming = false
        muted = false
        // A fault opens a fresh ask from session.after and marks it failed; otherwise the session
        // stops following.
        session = if (fault != null) session.asked(session.after).failed(fault) else session.follow(false)
        release()
        publish()
    }

    private fun release() {
        // Whatever the tally holds is reported before the devices go.
        tally.take(scheduler.now(), routeNow())?.let(::played)
        doneTick?.cancel()
        doneTick = null
        poll?.cancel()
        poll = null
        openedAt = 0L
        wakeBound = false
        tapCeiling = null
        wakeLong = false
        quietTick?.cancel()
        quietTick = null
        microphone?.stop()
        microphone = null
        // The outside speaker is not touched here; it is only used while no conversation streams.
        if (speaker != null) answerSound(null)
        speaker?.flush()
        speaker?.release()
        speaker = null
        dictation = null
        ahead = emptyList()
        byWake = false
        wakePhrase = null
        bargeArmed = false
        bargeIn.reset()
    }

    // The conversation's speaker wins, then the outside one, else None.
    private fun routeNow(): PlaybackRoute = (speaker ?: outside)?.route ?: PlaybackRoute.None

    fun streamedLine(announcement: Boolean) = post { streamedAnnouncement = announcement }

    /** Holds reply slices until [releaseSlices], while an announcement is pending. */
    fun holdSlices() = post {
        // A second hold keeps the slices already held.
        if (heldSlices == null) heldSlices = ArrayList()
    }

    fun releaseSlices() = post {
        val held = heldSlices
        // Null means a stop or a cut dropped the hold before the announcement played.
        if (held == null) {
            log("voice: an announcement was stopped before it was heard")
            return@post
        }
        // Cleared before replay, so receive plays the slices rather than holding them again.
        heldSlices = null
        for (deferred in held) receive(deferred)
    }

    private fun outsideSpeaker(): VoiceSpeaker? {
        outside?.let { return it }
        // Made lazily from answerSpeaker and reused until released.
        val fresh = answerSpeaker?.invoke() ?: return null
        outside = fresh
        log("voice: an answer with no conversation open, played in the box's voice")
        return fresh
    }

    /** Stops an answer playing with no conversation open, and lets go of its speaker. */
    private fun cutOutside(because: String) {
        val playing = outside ?: return
        val now = scheduler.now()
        // Only an audible answer is cut and reported; the speaker is released either way.
        if (queue.audible(now)) {
            val startedAtMs = queue.startedAtMs
            val answer = queue.barge(now)
            if (answer != null) {
                playing.flush()
                answerSound(null)
                tally.cut(now, routeNow())?.let(onPlayed)
                onCut(startedAtMs)
                link.send("voice.barge", JSONObject().put("answer", answer))
                log("voice: stopped $answer with no conversation open ($because)")
            }
        }
        releaseOutside()
    }

    private fun releaseOutside() {
        val playing = outside ?: return
        // Set to null first, so a later call finds nothing to release.
        outside = null
        playing.flush()
        playing.release()
    }

    /** Reports the answer once the queue has finished playing it. */
    private fun armDone(now: Long) {
        doneTick?.cancel()
        // Fires 1 ms after the queue's remaining time: 1,200 ms left fires at 1,201 ms.
        doneTick = scheduler.schedule(queue.remainingMs(now) + 1L) {
            post {
                val at = scheduler.now()
                // Checked again at firing because more slices may have arrived since.
                if (!queue.audible(at)) {
                    tally.take(at, routeNow())?.let(::played)
                    if (!streaming) releaseOutside()
                }
            }
        }
    }

    private fun played(report: PlaybackReport) {
        // Both the box (voice.played) and onPlayed hear of it.
        report(report)
        onPlayed(report)
    }

    private fun report(played: PlaybackReport) {
        link.send("voice.played", played.payload())
        log("voice: played ${played.answer.ifEmpty { "an answer" }} — ${played.slices} slices, ${played.speechMs} ms to ${played.route.wire}")
    }

    private fun armQuietTick(now: Long) {
        quietTick?.cancel()
        quietTick = scheduler.schedule(queue.remainingMs(now) + 1L) {
            post {
                // Publishes so the audible flag falls once playback should be over, and frees an
                // idle outside speaker.
                if (!streaming && !queue.audible(scheduler.now())) releaseOutside()
                publish()
            }
        }
    }

    private fun publish() {
        val now = scheduler.now()
        val next = VoiceCallState(
            voice,
            session,
            streaming || transcribing,
            transcribing,
            muted,
            (streaming || outside != null) && queue.audible(now),
            linkOpen,
            byWake && session.active,
            answered,
            translation,
            translating,
            notice,
            lastEnd,
            endSentence,
        )
        // Stored before onChange runs, so a listener that reads state sees the same snapshot.
        state = next
        onChange?.invoke(next)
    }

    // CLOSING_WINDOW_MS is strict: an answer at 29,999 ms after the close counts, and one at
    // 30,000 ms does not.
    companion object {
        /** How long after a close or an ask an arriving answer still counts as answering it. */
        private const val CLOSING_WINDOW_MS = 30_000L
    }
}

package glass.relay.app.meet

import android.content.SharedPreferences
import android.content.pm.PackageManager

import androidx.core.content.ContextCompat

import glass.relay.app.RelayApplication
import glass.relay.app.RelayPrefs
import glass.relay.app.telemetry.Diag
import glass.relay.bridge.meet.FirstConversation
import glass.relay.bridge.meet.GlassesLater
import glass.relay.bridge.meet.MeetChapter
import glass.relay.bridge.meet.MeetFoot
import glass.relay.bridge.meet.MeetHelloName
import glass.relay.bridge.meet.MeetJournal
import glass.relay.bridge.meet.MeetMode
import glass.relay.bridge.meet.MeetPermission
import glass.relay.bridge.meet.MeetReconnect
import glass.relay.bridge.meet.MeetStopStep
import glass.relay.bridge.meet.MeetTextReason
import glass.relay.bridge.meet.MeetVoiceReopen
import glass.relay.bridge.meet.MeetVoiceRule
import glass.relay.bridge.meet.MeetWire
import glass.relay.bridge.meet.VoiceAvailability
import glass.relay.bridge.onboarding.GlassesArrive

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

/**
 * This class drives the first conversation. It holds its state in flows and persists the chosen
 * computer and the glasses-later flag in the shared store. While the conversation is open, it
 * checks the voice and the reconnect rules every second.
 */
class FirstConversationModel(internal val app: RelayApplication, internal val main: CoroutineScope) {
    private val prefs: RelayPrefs = RelayPrefs(app)
    private val store: SharedPreferences = prefs.store

    private val _conversation = MutableStateFlow(FirstConversation())
    private val _stopStep = MutableStateFlow(MeetStopStep())
    private val _foot = MutableStateFlow<MeetFoot>(MeetFoot.Empty)
    private val _reconnect = MutableStateFlow<MeetReconnect.State>(MeetReconnect.State.None)
    private val _helloName = MutableStateFlow<String?>(null)
    private val _allSet = MutableStateFlow(false)
    private val _asksConsent = MutableStateFlow(false)
    private val _voice = MutableStateFlow(VoiceAvailability.UNKNOWN)
    private val _stateAnchor = MutableStateFlow<String?>(null)
    private val _startAnchor = MutableStateFlow<String?>(null)

    private var computer: String? = null
    private var hello = MeetHelloName()
    private val openedChapters = mutableSetOf<MeetChapter>()

    private var meetTap = false
    private var pending: MeetRequest? = null

    private var scanAsked = false

    private var voiceAskedAtMs: Long? = null
    private var voiceOpenedSinceAsk = false

    private var watch: Job? = null
    private var footTicker: Job? = null

    fun consented() {
        prefs.consentGiven = true
        app.wakeWord.consentChanged(true)
        _asksConsent.value = false
        // pending is cleared before open(), so the same request cannot be opened twice.
        pending?.let { pending = null; open(it) }
    }

    fun declinedConsent() {
        meetTap = false
        helloWaits()
        _asksConsent.value = false
        // Declining drops the waiting request, and the screen closes.
        pending = null
        FirstConversationLauncher.close()
    }

    // ---- begin ----

    private fun begin(
        computer: String?,
        mode: MeetMode,
        textReason: MeetTextReason?,
        resume: Boolean,
    ) {
        meetTap = false
        this.computer = computer
        val editor = store.edit()
        // A null computer removes the stored key, so an earlier computer is not read back later.
        if (computer != null) editor.putString("meet.computer", computer) else editor.remove("meet.computer")
        editor.apply()

        anchor()
        // An already open conversation keeps its greeting name. Only a fresh one starts with an
        // empty name.
        if (!_conversation.value.isOpen) { hello = MeetHelloName(); _helloName.value = null }
        scanAsked = true
        // The reconnect rule learns of the new chapter before its state is cleared to None.
        reconnectRule.chapterOpened()
        _reconnect.value = MeetReconnect.State.None
        openedChapters.clear()

        val started = _conversation.value.start(facts(), mode, textReason, true)
        keep(started)
        journal(MeetJournal.started(started.mode, resume, at = now()))
        started.current?.let { current ->
            opened(current)
            chapterStarted(current, started.mode, fid = null)
        }
        watchVoice()
    }

    private fun runAlone(chapter: MeetChapter, mode: MeetMode, textReason: MeetTextReason) {
        val advanced = _conversation.value.runAlone(chapter, mode, textReason)
        // When the chapter cannot run alone, the screen closes and nothing is stored or journaled.
        if (advanced.result == null) return FirstConversationLauncher.close()

        anchor()
        keep(advanced.conversation)
        // remember that the glasses-later answer has been spent
        if (GlassesLater.spendsAnswer(chapter, ranBeforeGlasses = true)) {
            store.edit().putBoolean("meet.glassesLater", true).apply()
        }
        journal(MeetJournal.started(advanced.conversation.mode, resume = false, runAlone = chapter, at = now()))
        openChapter(chapter)
        watchVoice()
    }

    // after pairing: start the glasses and, once they connect, open the
    // glasses-later chapter if the rule allows it
    private var arriving: Job? = null
    fun pairSaved() {
        // A later pairing cancels the earlier wait, so two saves in a row cannot both open the
        // glasses-later chapter.
        arriving?.cancel()
        arriving = main.launch {
            app.glasses.start()
            app.wakeWord.talkOnThisPhoneChanged()
            // Waits up to 60 s for the first connected status. On timeout nothing is opened.
            val appeared = withTimeoutOrNull(60_000) { app.glasses.status.first { it.connected } } ?: return@launch
            val state = _conversation.value
            val begins = GlassesArrive.startsChapter(
                metAgent = prefs.hasMetAgent,
                conversationStarted = state.started,
                conversationOpen = state.isOpen,
                glassesAlreadyMet = state.outcomes[MeetChapter.GLASSES] != null,
                glassesLaterOwed = store.getBoolean("meet.glassesLater", false),
                meetingOnScreen = FirstConversationLauncher.request.value != null,
            )
            // The chapter opens only with the microphone already granted, which is why the request
            // says granted = true.
            val microphoneGranted = ContextCompat.checkSelfPermission(app, "android.permission.RECORD_AUDIO") ==
                PackageManager.PERMISSION_GRANTED
            if (begins && microphoneGranted) {
                FirstConversationLauncher.open(
                    MeetRequest(
                        origin = MeetOrigin.GlassesLater,
                        granted = true,
                        // fall back to the computer captured during onboarding
                        computer = getComputer() ?: store.getString("onboarding.meetComputer", null),
                    ),
                )
            }
        }
    }

    private var lastReach = MeetReconnect.Reach(false, false)
    private val reconnectRule = MeetReconnect()

    private fun resume() {
        val resumed = _conversation.value.resume(facts())
        // With no chapter to resume, the screen closes before any anchor or state is kept.
        val chapter = resumed.result ?: return FirstConversationLauncher.close()
        anchor()
        keep(resumed.conversation); openChapter(chapter); watchVoice()
    }

    // the conversation comes back after a relaunch: pick up on its current chapter
    private var relaunchSendsChapter = false
    private fun relaunched() {
        val current = _conversation.value.current ?: return FirstConversationLauncher.close()
        anchor()
        // the chapter question is sent again only when the launch asked for it
        val sent = if (relaunchSendsChapter) { relaunchSendsChapter = false; askChapter(current) } else null
        opened(current)
        chapterStarted(current, _conversation.value.mode, sent)
        watchVoice()
    }

    // asked once; every later call answers false
    private var launchAsked = false
    fun launchCovers(): Boolean {
        // Answers true at most once per model instance. The second and later calls return false
        // without looking at the conversation.
        if (launchAsked) return false
        launchAsked = true
        val state = _conversation.value
        val moved = state.launched()
        if (!moved.result) return false
        // The chapter question is resent only if the conversation was not open at launch.
        // relaunched() consumes this flag once.
        relaunchSendsChapter = !state.isOpen
        keep(moved.conversation)
        Diag.state("RelayMeet", "launched with the conversation unfinished; reopened on ${moved.conversation.current?.wire}")
        return true
    }

    // anchors restart from the last line, and any pending voice ask is forgotten
    private fun anchor() { _startAnchor.value = lastLine(); _stateAnchor.value = _startAnchor.value; voiceAskedAtMs = null; voiceOpenedSinceAsk = false }

    // notes when the voice was asked for, so the switch rules can time it
    fun voiceAsked() {
        // A voice ask outside an open conversation is not timed.
        if (!_conversation.value.isOpen) return
        voiceAskedAtMs = now()
        voiceOpenedSinceAsk = false
    }

    // ---- voice coming and going propagates to the conversation ----

    private fun watchVoice() {
        // At most one watcher runs: "isActive != true" covers both a null job and one that has
        // finished. The loop ends once the conversation closes, so a later start launches a fresh
        // watcher rather than stacking a second.
        if (watch?.isActive != true) watch = main.launch {
            while (_conversation.value.isOpen) {
                checkVoice(); checkReconnect(); delay(1_000)
            }
        }
        // Refreshes the foot every 250 ms. When the conversation closes or everything is set, the
        // foot falls back to Empty once.
        if (footTicker?.isActive != true) footTicker = main.launch {
            // the foot is refreshed on a timer while the conversation is open
            while (_conversation.value.isOpen && !_allSet.value) { refreshFoot(); delay(250) }
            _foot.value = MeetFoot.Empty
        }
    }

    private fun microphone() =
        if (ContextCompat.checkSelfPermission(app, "android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED) {
            MeetPermission.GRANTED
        } else {
            MeetPermission.DENIED
        }

    private fun checkVoice() {
        val session = app.conversation.voice.value.session
        // This flag only ever turns on here, on any tick with an active session. It is cleared
        // only by anchor(), voiceAsked() and the switch to voice.
        if (session.active) voiceOpenedSinceAsk = true

        // back from the double tap: once the voice is active again the stop step moves on
        if (_conversation.value.isOpen && _conversation.value.current == MeetChapter.STOP) {
            // The stop step is worked on a copy, and the flow is assigned only when the copy
            // differs from the current value.
            val moved = _stopStep.value.copy()
            val movesOn = moved.movesOn(session.active)
            if (moved != _stopStep.value) {
                _stopStep.value = moved
            }
            if (movesOn) {
                Diag.state("RelayMeet", "the voice is back after the double tap; the stop step moves on")
                meetStep("stop_woke")
                proceed(tapped = false)
            }
        }

        // the whole decision is taken under one read of the conversation
        val mode = _conversation.value
        val move = MeetVoiceRule.next(
            mode.mode, mode.textReason, MeetVoiceRule.Watch(
                voice = _voice.value,
                sessionActive = session.active,
                askedAtMs = voiceAskedAtMs,
                openedSinceAsk = voiceOpenedSinceAsk,
                faulted = session.fault != null,
                permission = microphone(),
                atMs = now(),
            ),
        )
        when (move) {
            // With no mode switch due, the only remaining action is a possible reopen of a closed
            // voice.
            null -> reopenVoiceIfClosed()
            is MeetVoiceRule.Switch.ToText -> {
                keep(mode.switchMode(MeetMode.TEXT, move.reason).conversation)
                send("meet.mode", MeetWire.mode(MeetMode.TEXT))
                journal(MeetJournal.switched(MeetMode.TEXT, move.reason, now()))
            }
            is MeetVoiceRule.Switch.ToVoice -> {
                keep(mode.switchMode(MeetMode.VOICE).conversation)
                voiceAskedAtMs = null
                // Seeded from the live session, so a session already running when voice is
                // switched back on counts as opened.
                voiceOpenedSinceAsk = session.active
                send("meet.mode", MeetWire.mode(MeetMode.VOICE))
                journal(MeetJournal.switched(MeetMode.VOICE, null, now()))
                // The ask time is stamped right after opening, so the switch rules time the new
                // session from here.
                if (move.opens) { app.conversation.openVoice(); voiceAsked() }
            }
        }
    }

    // the voice closing under an open conversation may open it again; MeetVoiceReopen decides
    private val voiceReopen = MeetVoiceReopen()

    private fun reopenVoiceIfClosed() {
        val mode = _conversation.value
        val session = app.conversation.voice.value.session
        val watch = MeetVoiceReopen.Watch(
            mode = mode.mode,
            open = mode.isOpen && !_allSet.value,
            traced = session.active && !session.opening,
            opening = session.opening,
            openedSinceAsk = voiceOpenedSinceAsk,
            faulted = session.fault != null,
            voice = _voice.value,
            foreground = inFront(),
            audioTaken = audioTaken(),
            current = mode.current,
            endedOnItsOwn = endedOnPurpose(),
            nowMs = now(),
        )
        // MeetVoiceReopen is kept as one instance across ticks. When it answers false, this tick
        // does nothing.
        if (!voiceReopen.next(watch)) return

        Diag.state("RelayMeet", "the voice closed under the conversation, opening it again")
        meetStep("voice_reopened")
        app.conversation.openVoice(); voiceAsked()
    }

    // a voice turn that ended on purpose opens the voice again for the next step
    private fun reopenVoiceForTheNextStep() {
        val mode = _conversation.value
        val session = app.conversation.voice.value.session
        // This runs only in voice mode, with the conversation open, no active session, and the
        // last session having ended on purpose.
        if (!mode.isOpen || mode.mode != MeetMode.VOICE || session.active || !endedOnPurpose()) return
        Diag.state("RelayMeet", "the voice opens again for the next step")
        app.conversation.openVoice(); voiceAsked()
    }

    private fun endedOnPurpose() = app.conversation.voice.value.lastEnd?.endsOnPurpose == true

    private fun audioTaken() = app.calls.paused

    // ---- the session dropping out of reach ----

    private fun checkReconnect() {
        val mode = _conversation.value
        val session = app.conversation.voice.value.session
        val voice = MeetReconnect.Watch(
            open = mode.isOpen && !_allSet.value,
            current = mode.current,
            mode = mode.mode,
            textReason = mode.textReason,
            traced = session.active &&
                !session.opening,
            opening = session.opening,
            askedAtMs = voiceAskedAtMs,
            openedSinceAsk = voiceOpenedSinceAsk,
            faulted = session.fault != null,
            silentWithoutHomeAim = !prefs.talkOnThisPhone && app.conversation.nobodyHears,
            voice = _voice.value,
            permission = microphone(),
            endedOnItsOwn = endedOnPurpose(),
            glassesPaired = prefs.glassesName != null,
            glassesReady = app.glasses.status.value.connected,
            homeAim = prefs.talkOnThisPhone,
            foreground = inFront(),
            audioTaken = audioTaken(),
            nowMs = now(),
        )
        val step = reconnectRule.next(voice)
        // The flow and the "reconnect_offered" step change only on a transition. A standing offer
        // is therefore recorded once, not once a second.
        if (_reconnect.value != step.state) {
            // an offer is recorded as a meet step
            (step.state as? MeetReconnect.State.Offer)?.let {
                meetStep("reconnect_offered", it.cause.wire)
                Diag.state("RelayMeet", "${it.cause.wire} out of reach; Reconnect stands")
            }
            _reconnect.value = step.state
        }
        // Refreshed on every tick, so a Reconnect tap restarts whatever the latest check found out
        // of reach, not what was out of reach when the offer appeared.
        lastReach = MeetReconnect.reach(voice)

        // the rule may ask for one reconnect on its own
        step.auto?.let { again ->
            again.cause?.let { meetStep("reconnect_auto", it.wire) }
            Diag.state("RelayMeet", "${again.cause?.wire} out of reach; reconnecting once by itself")
            reconnectNow(again)
        }
    }

    fun reconnectTapped() {
        // A tap is ignored when the current reconnect state carries no cause.
        val stands = _reconnect.value.cause ?: return
        reconnectRule.tapped(now())
        _reconnect.value = MeetReconnect.State.Reconnecting(stands)
        meetStep("reconnect_tapped", stands.wire)
        reconnectNow(lastReach)
    }

    private fun reconnectNow(plan: MeetReconnect.Reach) {
        if (plan.glasses) app.glasses.start()
        if (plan.voice) {
            val voice = app.conversation.voice.value
            // don't stack a second channel on a live one
            if (voice.session.active) app.conversation.endVoice()
            app.conversation.openVoice(); voiceAsked()
        }
    }

    private var front = false

    fun inFront(on: Boolean) {
        front = on
    }

    private fun inFront(): Boolean = front
}

package glass.relay.app.meet

import android.content.SharedPreferences
import android.graphics.Bitmap
import glass.relay.app.RelayApplication
import glass.relay.app.RelayPrefs
import glass.relay.app.telemetry.Diag
import glass.relay.bridge.diagnostics.MeetControl
import glass.relay.bridge.glasses.GlassesBLEPhoto
import glass.relay.bridge.meet.CallsMoment
import glass.relay.bridge.meet.DayGlimpse
import glass.relay.bridge.meet.FirstConversation
import glass.relay.bridge.meet.GlassesMoment
import glass.relay.bridge.meet.KnowConfirm
import glass.relay.bridge.meet.MeetAction
import glass.relay.bridge.meet.MeetBackAsk
import glass.relay.bridge.meet.MeetBackSettle
import glass.relay.bridge.meet.MeetBoard
import glass.relay.bridge.meet.MeetCard
import glass.relay.bridge.meet.MeetChapter
import glass.relay.bridge.meet.MeetEmail
import glass.relay.bridge.meet.MeetEnd
import glass.relay.bridge.meet.MeetEvent
import glass.relay.bridge.meet.MeetFoot
import glass.relay.bridge.meet.MeetHelloName
import glass.relay.bridge.meet.MeetNet
import glass.relay.bridge.meet.MeetOutcome
import glass.relay.bridge.meet.MeetPortrait
import glass.relay.bridge.meet.MeetProgress
import glass.relay.bridge.meet.MeetProof
import glass.relay.bridge.meet.MeetReconnect
import glass.relay.bridge.meet.MeetReplay
import glass.relay.bridge.meet.MeetReveal
import glass.relay.bridge.meet.MeetShown
import glass.relay.bridge.meet.MeetStopStep
import glass.relay.bridge.meet.MeetWire
import glass.relay.bridge.meet.TimeBackMoment
import glass.relay.bridge.wake.AgentName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class FirstConversationModel {

    private lateinit var main: CoroutineScope

    // ---- meet state -------------------------------------------------------
    @Volatile
    private var blePhotoClock: Job? = null
    private var savedNumber: String? = null
    private var lastBackAtMs: Long? = null
    private var quietAsked: Boolean = false
    private var videoOpened: Boolean = false

    /** The chapter last reopened by going back, and when. */
    private var replay: MeetReplay? = null

    // ---- all the meet state -----------------------------------------------
    private val _conversation = MutableStateFlow(FirstConversation())
    private val _board = MutableStateFlow(MeetBoard())
    private val _calls = MutableStateFlow(CallsMoment())
    private val _email = MutableStateFlow(MeetEmail())
    private val _glasses = MutableStateFlow(GlassesMoment(null))
    private val _landed = MutableStateFlow<Bitmap?>(null)
    private val _glimpse = MutableStateFlow<DayGlimpse?>(null)
    private val _glimpseLanded = MutableStateFlow(false)
    private val _timeBack = MutableStateFlow(TimeBackMoment())
    private val _progressPicked = MutableStateFlow<Set<String>>(emptySet())
    private val _progressAccepted = MutableStateFlow(false)
    private val _stopStep = MutableStateFlow(MeetStopStep())
    private val _knowTapped = MutableStateFlow<MeetPortrait.Answer?>(null)
    private val _knowFixing = MutableStateFlow(false)

    private var reveals = MeetReveal()
    private val _foot = MutableStateFlow<MeetFoot>(MeetFoot.Empty)
    private val _reconnect =
        MutableStateFlow<MeetReconnect.State>(MeetReconnect.State.None)
    private val _helloName = MutableStateFlow<String?>(null)
    private val _allSet = MutableStateFlow(false)
    private val _stateAnchor = MutableStateFlow<String?>(null)
    private val _startAnchor = MutableStateFlow<String?>(null)
    private var hello = MeetHelloName()
    private var net: MeetNet? = null
    private val openedChapters = mutableSetOf<MeetChapter>()
    private var chapterOpenedAtMs: Long = 0L
    private val backAsk = MeetBackAsk()
    private val shownBook = MeetShown()
    private val footCue = MeetFoot.Cue()
    /** Chapters the user declined while they were open. */
    private val declined = mutableSetOf<MeetChapter>()
    private val reconnectRule = MeetReconnect()
    private val _startRefused = MutableStateFlow<Set<MeetChapter>>(emptySet())

    // ---- glasses photo ----------------------------------------------------
    private val photoLock = Any()
    private var blePhoto: GlassesBLEPhoto? = null
    private val _photoPhase = MutableStateFlow<GlassesBLEPhoto.Phase?>(null)
    private val _photoToldAtMs = MutableStateFlow<Long?>(null)
    private val _cameraFailed = MutableStateFlow(false)

    private lateinit var app: RelayApplication
    private lateinit var prefs: RelayPrefs
    private lateinit var store: SharedPreferences

    /** Leave without marking anything done. */
    private fun leaveForLater() {
        helloWaits()
        keep(_conversation.value.leave())
        controlled(MeetControl.Leave, send("meet.end", MeetWire.end(MeetEnd.LEFT)))
        FirstConversationLauncher.close()
    }

    private val _backBusy = MutableStateFlow(false)

    /** Step back to the chapter before. */
    fun goBack() {
        val target = _conversation.value.previous(facts())
        // With no earlier chapter, the control is still reported but nothing is sent.
        if (target == null) {
            controlled(MeetControl.Back, null)
            return
        }
        // Ignore a back tap that comes too soon after the last one.
        val nowMs = now()
        if (MeetBackSettle.busy(lastBackAtMs, nowMs)) {
            controlled(MeetControl.Back, null)
            return
        }
        // The settle window is measured only from accepted taps. Rejected taps do not push it
        // back.
        lastBackAtMs = nowMs
        // Each accepted tap starts its own 2000 ms reset. The first one to finish clears the flag,
        // even if a later tap came after it.
        _backBusy.value = true
        main.launch {
            kotlinx.coroutines.delay(2000L)
            _backBusy.value = false
        }
        meetStep("back")

        // speak = false reaches openChapter as ask = false, so going back reopens silently. Any
        // ask comes from the delayed check below.
        controlled(MeetControl.Back, reopen(target, speak = false))

        // After a pause, ask about the reopened chapter if the back ask is still due.
        val asked = backAsk.scheduled()
        main.launch {
            delay(1200L)
            // The token from scheduled() was taken before the delay. due() gets it with the target
            // and the chapter current now, so a chapter that moved on in the 1200 ms can be left
            // unasked.
            if (backAsk.due(asked, target, _conversation.value.current)) {
                askChapter(target)
            }
        }
    }

    /**
     * Put a finished chapter back on the floor. The chapter open before it is
     * ended as skipped.
     */
    private fun reopen(target: MeetChapter, speak: Boolean = true): String? {
        val before = _conversation.value
        val reached = before.reopen(target, facts())
        // Anything but Open(target) returns null before any state changes, so a refused reopen
        // leaves everything as it was.
        if (reached.result != FirstConversation.Move.Open(target)) return null

        // This is read before keep() replaces the conversation. Voice watching restarts only if
        // the conversation was closed.
        val wasOpen = before.isOpen
        // A reopened conversation is no longer finished, so the finish screen comes down.
        _allSet.value = false

        replay = MeetReplay(target, now())
        // The anchor is taken before the old chapter ends and the target reopens.
        _stateAnchor.value = lastLine()
        // The chapter open before is ended as SKIPPED from the old conversation, before the
        // reopened one is kept.
        before.current?.let { chapterEnded(it, MeetOutcome.SKIPPED) }
        keep(reached.conversation)
        _board.value = _board.value.reopened(target)

        Diag.state("RelayMeet", "back to ${target.wire}")

        return openChapter(target, speak).also {
            if (!wasOpen) watchVoice()
            refreshFoot()
        }
    }

    /** Mark the current chapter declined on the phone; nothing is sent. */
    fun decline() {
        controlled(MeetControl.Decline, null)
        // With no open chapter, the tap is reported and nothing is recorded.
        val current = _conversation.value.current ?: return
        declined.add(current)
        refreshFoot()
    }

    /** Take the finish screen off and close the conversation. */
    fun closeAllSet() {
        _allSet.value = false
        FirstConversationLauncher.close()
    }

    /** Send an event pinned to a chapter, the current one by default. */
    fun event(event: MeetEvent, chapter: MeetChapter? = null): String? {
        // Returns null and sends nothing when there is neither a given nor a current chapter.
        val target = chapter ?: _conversation.value.current ?: return null
        return send("meet.event", MeetWire.event(target, event))
    }

    /** Carry a tap back up the line, pinned to a chapter. */
    fun action(action: MeetAction, chapter: MeetChapter? = null): String? {
        val target = chapter ?: _conversation.value.current ?: return null
        return send("meet.action", MeetWire.action(target, action))
    }

    // ---- engine controls --------------------------------------------------

    /** Refit the open conversation to the current facts and follow any move. */
    fun refit() {
        if (!_conversation.value.isOpen) return
        val move = _conversation.value.refit(facts())
        // Stay leaves the kept conversation untouched.
        if (move.result != FirstConversation.Move.Stay) {
            keep(move.conversation)
            follow(move.result)
        }
    }

    /**
     * Carry a move out.
     *
     * [opensOnBox] true opens the chapter and asks about it; false only marks
     * it opened and started on the phone.
     */
    private fun follow(move: FirstConversation.Move, opensOnBox: Boolean = true) {
        when (move) {
            is FirstConversation.Move.Open -> {
                // With opensOnBox false, only opened() and chapterStarted run, with no ask. The
                // CALLS, TIMEBACK, VIDEO and GLASSES resets in openChapter are skipped.
                if (opensOnBox) openChapter(move.chapter)
                else {
                    opened(move.chapter)
                    chapterStarted(move.chapter, _conversation.value.mode, null)
                }
            }
            FirstConversation.Move.End -> {
                send("meet.end", MeetWire.end(MeetEnd.DONE))
                // The finish screen stays up until closeAllSet takes it down.
                _allSet.value = true; meetStep("done", "ok")
            }
            FirstConversation.Move.Stay -> Unit
        }
    }

    private val openedAt = MutableStateFlow(0L)

    /** Mark a chapter opened and reset its per-chapter state. */
    private fun opened(chapter: MeetChapter) {
        // A chapter left as LATER goes back on the board when it opens again.
        if (_board.value.dones[chapter] == MeetOutcome.LATER) {
            _board.value = _board.value.comesBack(chapter)
            Diag.state("RelayMeet", "${chapter.wire} comes back now that the brief is in")
        }
        _startRefused.value = _startRefused.value - chapter
        shownBook.opened()
        _startAnchor.value = lastLine()
        chapterOpenedAtMs = now()
        openedAt.value = chapterOpenedAtMs
        quietAsked = false
        // This reads openedChapters before the next line adds the chapter, so MeetNet learns
        // whether this is a repeat opening. Swapping the two lines would make it always look like
        // a repeat.
        net = MeetNet(chapterOpenedAtMs, chapter, openedChapters.contains(chapter))
        openedChapters.add(chapter)
        footCue.reopened(chapter)
        // A decline lasts only while that opening lasts.
        declined.remove(chapter)
        reconnectRule.chapterOpened()
        _reconnect.value = MeetReconnect.State.None
        if (chapter == MeetChapter.HELLO) hello.reopened()
        if (chapter == MeetChapter.STOP) _stopStep.value = MeetStopStep()
        _cameraFailed.value = false
        if (chapter == MeetChapter.EMAIL) {
            _email.value = MeetEmail()
            leaveEmailOutIfUnanswered()
        }
        if (chapter == MeetChapter.PROGRESS) {
            _progressPicked.value = emptySet()
            _progressAccepted.value = false
        }
        // Only the form flag resets here. _knowTapped keeps an earlier answer across reopenings.
        if (chapter == MeetChapter.KNOW) _knowFixing.value = false
        if (chapter == MeetChapter.CALENDAR) openCalendar()
        if (chapter == MeetChapter.FINANCE) openFinance()
        if (chapter == MeetChapter.FITNESS) openFitness()
        if (chapter == MeetChapter.PEOPLE) openPeople()
        // The reveal count is the number of proof items for the chapter, or 0 when the board has
        // none.
        reveals.reopened(chapter, (_board.value.proofItems[chapter] ?: emptyList<MeetProof>()).size)
        // The foot is cleared last, after every per-chapter reset. Callers such as reopen rebuild
        // it afterwards.
        _foot.value = MeetFoot.Empty
    }

    /** Open a chapter, ask about it when [ask] is set, and mark it started. */
    private fun openChapter(chapter: MeetChapter, ask: Boolean = true): String? {
        opened(chapter)
        if (chapter == MeetChapter.CALLS) _calls.value = CallsMoment()
        if (chapter == MeetChapter.TIMEBACK) _timeBack.value = TimeBackMoment()
        if (chapter == MeetChapter.VIDEO) openVideo()
        if (chapter == MeetChapter.GLASSES) {
            // Start the glasses moment clean and drop any photo read in flight.
            _glasses.value = GlassesMoment(null)
            _photoToldAtMs.value = null
            videoOpened = false
            _landed.value = null
            _glimpseLanded.value = false
            _glimpse.value = null
            // The old photo clock is cancelled before a new GlassesBLEPhoto replaces the old one.
            blePhotoClock?.cancel()
            blePhotoClock = null
            // The photo and its phase are swapped under photoLock together, so readers holding the
            // lock never see one without the other.
            synchronized(photoLock) {
                val photo = GlassesBLEPhoto()
                blePhoto = photo
                _photoPhase.value = photo.phase
            }
        }
        // When not asked, null is passed on as the asked id.
        val asked = if (ask) askChapter(chapter) else null
        chapterStarted(chapter, _conversation.value.mode, asked)
        return asked
    }

    /** The user confirmed the know card. */
    fun knowYes() {
        // Only the first answer is sent. Later taps just report the control.
        if (_knowTapped.value != null) {
            controlled(MeetControl.KnowYes, null); return
        }
        _knowTapped.value = MeetPortrait.Answer.YES
        _knowFixing.value = false
        Diag.state("RelayMeet", "know answered yes on the card")
        controlled(MeetControl.KnowYes, action(MeetAction.KnowYes, chapter = MeetChapter.KNOW))
    }

    /** Open the correction form on the know card and tell the box. */
    fun knowFixOpen() {
        // The form opens once, and not after an answer.
        if (_knowTapped.value != null || _knowFixing.value) {
            controlled(MeetControl.KnowFix, null); return
        }
        _knowFixing.value = true
        controlled(MeetControl.KnowFix, action(MeetAction.KnowFix(null), chapter = MeetChapter.KNOW))
    }

    /** Send the typed correction. One that does not pass the check sends nothing. */
    fun knowFixSend(typed: String) {
        val clean = KnowConfirm.fix(typed)
        // A rejected correction keeps the form open and records no answer.
        if (clean == null) {
            controlled(MeetControl.KnowFixSend, null); return
        }
        _knowTapped.value = MeetPortrait.Answer.FIXED
        _knowFixing.value = false
        Diag.state("RelayMeet", "know corrected on the card")
        controlled(MeetControl.KnowFixSend, action(MeetAction.KnowFix(clean), chapter = MeetChapter.KNOW))
    }

    // ---- progress ---------------------------------------------------------

    fun pickFocus(id: String) {
        // Picks freeze once accepted or once PROGRESS has any outcome on the board.
        if (_progressAccepted.value || _board.value.dones[MeetChapter.PROGRESS] != null) return
        _progressPicked.value = MeetProgress.toggle(_progressPicked.value, id)
        refreshFoot()
    }

    fun acceptProgress() {
        if (_progressAccepted.value) { controlled(MeetControl.ProgressAccept, null); return }
        val card = _board.value.cards[MeetChapter.PROGRESS] as? MeetCard.Progress ?: run {
            controlled(MeetControl.ProgressAccept, null); return
        }
        val action = MeetProgress.accept(card.focus, _progressPicked.value) ?: run {
            controlled(MeetControl.ProgressAccept, null); return
        }
        // The flag is set before sending, so a second accept sends nothing.
        _progressAccepted.value = true
        Diag.state(
            "RelayMeet",
            "progress kept ${MeetProgress.picks(card.focus, _progressPicked.value).size} of ${MeetProgress.candidates(card.focus).size}",
        )
        controlled(MeetControl.ProgressAccept, action(action, chapter = MeetChapter.PROGRESS))
        refreshFoot()
    }

    // ---- the hello turn ---------------------------------------------------

    /** The saved number, or else the one stored during onboarding. */
    val knownNumber: String?
        get() = savedNumber ?: store.getString("onboarding.orderPhone", null)

    /** Whether the hello card shows this name chip. */
    fun helloShows(chip: String): Boolean = hello.shows(chip)

    fun chooseName(name: String) {
        // Unlike the other controls, a name the hello turn does not take returns before any
        // control is reported.
        val settled = settleName(name, MeetHelloName.By.TAP) ?: return
        prefs.agentNameSource = AgentName.Source.Tap.raw
        prefs.agentNameChosen = true
        prefs.agentName = settled.name
        app.wakeWord.enrolmentChanged()
        controlled(MeetControl.Name,
            if (settled.tellsBox) event(MeetEvent.NameChosen(settled.name), chapter = MeetChapter.HELLO) else null)
        reopenVoiceForTheNextStep()
    }

    /** Settle a name for the assistant; null if the hello turn does not take it. */
    private fun settleName(name: String, by: MeetHelloName.By): MeetHelloName.Settle? {
        val settled = hello.settle(name, by) ?: return null
        _helloName.value = settled.name
        helloWaits()
        Diag.state("RelayMeet",
            "hello's name is ${settled.name}, by ${by.name.lowercase()}${if (settled.first) "" else ", again"}")
        refreshFoot()
        return settled
    }
}

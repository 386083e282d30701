package glass.relay.app.meet

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.content.ContextCompat

import glass.relay.app.RelayApplication
import glass.relay.app.RelayPrefs
import glass.relay.app.telemetry.Diag
import glass.relay.bridge.diagnostics.MeetControl
import glass.relay.bridge.glasses.GlassesBLEPhoto
import glass.relay.bridge.meet.CallsMoment
import glass.relay.bridge.meet.FirstConversation
import glass.relay.bridge.meet.GlassesMoment
import glass.relay.bridge.meet.MeetApps
import glass.relay.bridge.meet.MeetAppsProofs
import glass.relay.bridge.meet.MeetBoard
import glass.relay.bridge.meet.MeetCalendar
import glass.relay.bridge.meet.MeetCalendarArrivals
import glass.relay.bridge.meet.MeetChapter
import glass.relay.bridge.meet.MeetEvent
import glass.relay.bridge.meet.MeetFinance
import glass.relay.bridge.meet.MeetFitness
import glass.relay.bridge.meet.MeetFoot
import glass.relay.bridge.meet.foot
import glass.relay.bridge.meet.MeetHelloName
import glass.relay.bridge.meet.MeetJournal
import glass.relay.bridge.meet.MeetKnowAsk
import glass.relay.bridge.meet.MeetNet
import glass.relay.bridge.meet.MeetOutcome
import glass.relay.bridge.meet.MeetPeople
import glass.relay.bridge.meet.MeetProgress
import glass.relay.bridge.meet.MeetReconnect
import glass.relay.bridge.meet.MeetShown
import glass.relay.bridge.meet.MeetStopStep
import glass.relay.bridge.meet.MeetWire
import glass.relay.bridge.meet.MeetWorkScreen
import glass.relay.bridge.meet.TimeBackMoment
import glass.relay.bridge.onboarding.AppPermission
import glass.relay.bridge.onboarding.PermissionLedger
import glass.relay.bridge.onboarding.PermissionMoment
import glass.relay.bridge.onboarding.PermissionStatus
import glass.relay.bridge.onboarding.PromiseLine
import kotlinx.coroutines.delay
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow

class FirstConversationModel private constructor(private val app: RelayApplication) {

    private var arriving: Job? = null

    private val prefs = RelayPrefs(app)

    private val _conversation = MutableStateFlow(FirstConversation.persisted(prefs))

    private val _board = MutableStateFlow(MeetBoard.EMPTY)

    private val _calls = MutableStateFlow(CallsMoment.EMPTY)

    private val _glasses = MutableStateFlow(GlassesMoment.EMPTY)

    private val _appsProofs = MutableStateFlow(MeetAppsProofs())

    private val _timeBack = MutableStateFlow(TimeBackMoment())

    private val _plansTold = MutableStateFlow<Set<String>>(emptySet())

    private val _progressAccepted = MutableStateFlow(false)

    private val _stopStep = MutableStateFlow(MeetStopStep())

    // The foot's one forward Continue, lifted out so it only changes when its inputs do.
    private val _foot = MutableStateFlow<MeetFoot>(MeetFoot.Empty)

    // Bumped each time the foot turns forward.
    private val _continueArrivals = MutableStateFlow(0)

    // All set up: the foot stays empty.
    private val _allSet = MutableStateFlow(false)

    private val _promisesToTell = MutableStateFlow(false)

    // Raised when the notification prompt should show; lowered once it was asked.
    private val _asksNotifications = MutableStateFlow(false)

    private val _stateAnchor = MutableStateFlow("")

    private var computer: String? = null

    private var hello = MeetHelloName()

    private var net = MeetNet()

    private var chapterOpenedAtMs = 0L

    private val _previous = MutableStateFlow<MeetChapter?>(null)

    private val shownBook = MeetShown()

    private val footCue = MeetFoot.Cue()

    private val declined = mutableSetOf<MeetChapter>()

    private val reconnectRule = MeetReconnect()

    private val _startRefused = MutableStateFlow<Set<MeetChapter>>(emptySet())

    // Guards the BLE photo client.
    private val photoLock = Any()

    private var blePhoto = GlassesBLEPhoto()

    private val _cameraFailed = MutableStateFlow(false)

    private val _calendarArrivals = MutableStateFlow(MeetCalendarArrivals())

    companion object {
        private var shared: FirstConversationModel? = null

        var helloAwaitsName = false
            private set

        // The first check skips the lock once the model exists; the second, inside the lock, keeps
        // two threads from each building one.
        fun of(context: Context): FirstConversationModel =
            shared ?: synchronized(this) {
                shared ?: FirstConversationModel(RelayApplication.from(context)).also { shared = it }
            }
    }

    // Once the work ends, waits up to 20 seconds for a moment to ask for notifications, then asks.
    private suspend fun askAtTheWorksEnd() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older systems never get
        // this prompt.
        if (Build.VERSION.SDK_INT < 33) return
        val permission = AppPermission.Notifications
        val granted = ContextCompat.checkSelfPermission(app, "android.permission.POST_NOTIFICATIONS") ==
            PackageManager.PERMISSION_GRANTED
        val ledger = PermissionLedger.of(prefs.permissionsAsked)
        val status = PermissionStatus.of(granted, ledger.everAsked(permission, Build.VERSION.SDK_INT))
        val moment = PermissionMoment.WorkDone

        fun decide(): PermissionMoment.Decision = moment.decide(
            permission,
            status,
            ledger.asked,
            speaking = app.conversation.voice.value.speaking,
            sdk = Build.VERSION.SDK_INT,
        )

        var decision = decide()
        var waitedMs = 0L
        // Polls every 500 ms, so at most 40 checks over 20 seconds, and stops early if the
        // conversation closes.
        while (decision == PermissionMoment.Decision.Wait && waitedMs < 20_000L && _conversation.value.isOpen) {
            delay(500L)
            waitedMs += 500
            decision = decide()
        }
        // Checked again because the loop also ends when the conversation closes, and a late Ask
        // must not prompt then.
        if (decision != PermissionMoment.Decision.Ask || !_conversation.value.isOpen) return
        // _promisesToTell follows the telling flag that PromiseLine passes in.
        PromiseLine.around({ telling: Boolean -> _promisesToTell.value = telling }) {
            delay(900L)
            // Recorded as asked before the flag rises, so the ledger counts this ask even if the
            // prompt never shows.
            prefs.permissionsAsked = prefs.permissionsAsked + permission.raw
            _asksNotifications.value = true
            delay(400L)
        }
    }

    /**
     * Lowers the flag raised in askAtTheWorksEnd so the prompt is not shown twice.
     */
    fun notificationsAsked() {
        _asksNotifications.value = false
    }

    /**
     * With no current chapter nothing is achieved; a declined chapter can still stand done through
     * standsDone.
     */
    fun achieved(): Boolean {
        val current = _conversation.value.current ?: return false
        return MeetFoot.standsDone(worked(), current in declined)
    }

    /**
     * Most chapters take either the board's workDone or a local proof; FINANCE, FITNESS, PEOPLE
     * and TIMEBACK rely only on their own proofs.
     */
    fun worked(): Boolean {
        val current = _conversation.value.current ?: return false
        val board = _board.value
        return when (current) {
            MeetChapter.HELLO -> hello.settled || board.workDone(current)
            MeetChapter.VIDEO -> board.workDone(current) || _glasses.value.video != null
            MeetChapter.STOP -> _stopStep.value.phase == MeetStopStep.Phase.STOPPED || board.workDone(current)
            MeetChapter.TIMEBACK -> _timeBack.value.achieved(timeBackRows)
            MeetChapter.SMARTER -> FirstConversation.achieved(
                current,
                board,
                app.yourAI.connectors.value.codingAccounts,
                _plansTold.value,
            )
            MeetChapter.APPS -> board.workDone(current) || MeetApps.achieved(board.dones[current], _appsProofs.value)
            MeetChapter.PROGRESS -> _progressAccepted.value || board.workDone(current)
            MeetChapter.CALENDAR -> board.workDone(current) ||
                MeetCalendar.achieved(calendarCard, _calendarArrivals.value)
            MeetChapter.FINANCE -> MeetFinance.achieved(board.dones[current], financeProofs)
            MeetChapter.FITNESS -> MeetFitness.achieved(board.dones[current], fitnessProofs)
            MeetChapter.PEOPLE -> MeetPeople.achieved(board.dones[current], peopleProofs)
            MeetChapter.CALLS -> board.workDone(current) || _calls.value.called
            else -> board.workDone(current)
        }
    }

    private fun footNow(nowMs: Long): MeetFoot {
        val current = _conversation.value.current
        if (_allSet.value || current == null) return MeetFoot.Empty
        val glasses = _glasses.value
        // Importing only counts on GLASSES or VIDEO, and only during a photo or video import step.
        val importing = (current == MeetChapter.GLASSES || current == MeetChapter.VIDEO) &&
            (glasses.step == GlassesMoment.Step.IMPORTING_PHOTO || glasses.step == GlassesMoment.Step.IMPORTING_VIDEO)
        val netShows = MeetNet.shows(
            net.observe(app.conversation.voice.value.speaking, nowMs),
            app.glassesCamera.atWork || synchronized(photoLock) { blePhoto.isArriving },
        )
        return FirstConversation.foot(
            current,
            achieved(),
            _board.value.dones[current],
            elapsedMs = nowMs - chapterOpenedAtMs,
            importing = importing,
            glassesGaveUp = reconnectRule.glassesGaveUp,
            computerless = MeetWorkScreen.computerless(computer),
            netShows = netShows,
            startRefused = current in _startRefused.value,
            declinable = current == MeetChapter.PROGRESS &&
                MeetProgress.declinable(_board.value, _progressAccepted.value),
            cameraFailed = _cameraFailed.value,
            holdsContinue = current == MeetChapter.KNOW && MeetKnowAsk.holdsContinue(
                _board.value.cards[MeetChapter.KNOW],
                _board.value.dones[MeetChapter.KNOW],
                nowMs - chapterOpenedAtMs,
            ),
        )
    }

    private fun refreshFoot() {
        // Runs first so the foot below is computed after any quiet re-ask.
        askAgainQuietly()
        val previous = _conversation.value.previous(facts())
        if (previous != _previous.value) _previous.value = previous
        val foot = footNow(now())
        if (foot != _foot.value) _foot.value = foot
        val current = _conversation.value.current
        if (footCue.felt(foot, current) && current != null) {
            // Counts each time footCue reports the foot turning forward on a chapter.
            _continueArrivals.value += 1
            val outcome = _board.value.dones[current]
            val computerless = current == MeetChapter.WORK && MeetWorkScreen.computerless(computer)
            // Continue arrived as a safety net, not because the chapter's work finished.
            if (!achieved() && outcome != MeetOutcome.DONE && !computerless) {
                journal(
                    MeetJournal.safetyNet(current, if (outcome == MeetOutcome.FAILED) "failed" else "waited", now()),
                )
                Diag.state(
                    "RelayMeet",
                    "${current.wire}'s Continue stood with its work not done (${outcome?.wire ?: "waited"})",
                )
            }
        }
    }

    /**
     * Acts only when the current foot proceeds; otherwise a tap is still reported as Proceed with
     * no event id.
     */
    fun proceed(tapped: Boolean = true) {
        val conversation = _conversation.value
        val current = conversation.current
        if (current != null && footNow(now()).proceeds) {
            val ended = _board.value.ended(current)
            val achieved = achieved()
            // Each chapter picks its own outcome; PROGRESS counts as accepted if either the user
            // accepted or the board finished it.
            val outcome = when (current) {
                MeetChapter.PROGRESS -> MeetProgress.outcome(
                    _progressAccepted.value || _board.value.workDone(MeetChapter.PROGRESS),
                    ended,
                )
                MeetChapter.CALENDAR -> MeetCalendar.outcome(
                    current in declined,
                    MeetCalendar.achieved(calendarCard, _calendarArrivals.value),
                    ended,
                )
                MeetChapter.FINANCE -> MeetFinance.outcome(MeetChapter.FINANCE in declined, financeProofs, ended)
                MeetChapter.FITNESS -> MeetFitness.outcome(MeetChapter.FITNESS in declined, fitnessProofs, ended)
                MeetChapter.PEOPLE -> MeetPeople.outcome(MeetChapter.PEOPLE in declined, peopleProofs, ended)
                else -> MeetFoot.continueOutcome(ended, worked())
            }
            Diag.state(
                "RelayMeet",
                "Continue tapped on ${current.wire}" +
                    (if (ended == null && !achieved) ", the last-resort one with its work not done" else "") +
                    " (${outcome.wire})",
            )
            // The voice is cut and the anchor taken before the chapter ends, so the next step
            // starts from this last line.
            app.conversation.cutForMovingOn()
            _stateAnchor.value = lastLine()
            // Skipped is sent only when the board has no end for this chapter; its id ties the
            // Proceed control to that event.
            val fid = if (ended == null) send("meet.event", MeetWire.event(current, MeetEvent.Skipped)) else null
            if (tapped) controlled(MeetControl.Proceed, fid)
            chapterEnded(current, outcome)
            meetStep("continue", outcome.wire)
            reopenVoiceForTheNextStep()
            // continueOn reads facts() after chapterEnded, so the move sees this chapter's
            // outcome.
            val moved = conversation.continueOn(facts(), outcome, _board.value.state?.chapter)
            keep(moved.conversation)
            follow(moved.result)
            return
        }
        if (tapped) controlled(MeetControl.Proceed, null)
    }

    fun touchpadStopped() {
        val conversation = _conversation.value
        // Ignored once the conversation is closed or everything is set up.
        if (!conversation.isOpen || _allSet.value) return
        if (conversation.current != MeetChapter.STOP) {
            Diag.state(
                "RelayMeet",
                "the double tap stopped the voice on ${conversation.current?.wire ?: "no chapter"}; " +
                    "it stays quiet until it is called",
            )
            return
        }
        // Works on a copy so the flow only takes the new step if stopped(now()) accepts the press.
        val step = _stopStep.value.copy()
        if (step.stopped(now())) {
            _stopStep.value = step
            event(MeetEvent.Stopped, MeetChapter.STOP)
            meetStep("stop_pressed")
            refreshFoot()
        }
    }

    fun chapterShown(chapter: MeetChapter) {
        val conversation = _conversation.value
        // Shown goes out only for the open conversation's current chapter, and only when
        // shownBook.drawn agrees.
        if (conversation.isOpen && conversation.current == chapter && shownBook.drawn(chapter)) {
            event(MeetEvent.Shown, chapter)
        }
    }

    fun systemBack() {
        when (val back = _conversation.value.systemBack(facts())) {
            is FirstConversation.Back.Chapter -> goBack()
            FirstConversation.Back.Leave -> leaveForLater()
            // Staying still reports the Back control, with no event id.
            FirstConversation.Back.Stay -> controlled(MeetControl.Back, null)
        }
    }
}

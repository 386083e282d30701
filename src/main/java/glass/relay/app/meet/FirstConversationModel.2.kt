package glass.relay.app.meet

import android.content.SharedPreferences
import android.graphics.Bitmap

import glass.relay.app.RelayApplication
import glass.relay.app.RelayPrefs
import glass.relay.app.telemetry.Diag
import glass.relay.app.telemetry.ViewTrailRecorder
import glass.relay.bridge.RelayCaptureService
import glass.relay.bridge.account.ReviewAccount
import glass.relay.bridge.accounts.Said
import glass.relay.bridge.conversation.ConversationLine
import glass.relay.bridge.diagnostics.AppAct
import glass.relay.bridge.diagnostics.AppEvent
import glass.relay.bridge.diagnostics.AppEvents
import glass.relay.bridge.diagnostics.AppJournal
import glass.relay.bridge.diagnostics.MeetChapterTrace
import glass.relay.bridge.diagnostics.MeetControl
import glass.relay.bridge.diagnostics.MeetViewState
import glass.relay.bridge.glasses.GlassesModel
import glass.relay.bridge.meet.CallsMoment
import glass.relay.bridge.meet.DayGlimpse
import glass.relay.bridge.meet.FirstConversation
import glass.relay.bridge.meet.GlassesMoment
import glass.relay.bridge.meet.MeetAct
import glass.relay.bridge.meet.MeetAppsProofs
import glass.relay.bridge.meet.MeetBoard
import glass.relay.bridge.meet.MeetBoxFit
import glass.relay.bridge.meet.MeetChapter
import glass.relay.bridge.meet.MeetChapterClock
import glass.relay.bridge.meet.MeetDoors
import glass.relay.bridge.meet.MeetEmail
import glass.relay.bridge.meet.MeetFacts
import glass.relay.bridge.meet.MeetFinanceDoor
import glass.relay.bridge.meet.MeetFoot
import glass.relay.bridge.meet.MeetHeard
import glass.relay.bridge.meet.MeetHelloName
import glass.relay.bridge.meet.MeetJournal
import glass.relay.bridge.meet.MeetLanguage
import glass.relay.bridge.meet.MeetMode
import glass.relay.bridge.meet.MeetOutcome
import glass.relay.bridge.meet.MeetPermission
import glass.relay.bridge.meet.MeetPortrait
import glass.relay.bridge.meet.MeetPrepare
import glass.relay.bridge.meet.MeetReconnect
import glass.relay.bridge.meet.MeetReveal
import glass.relay.bridge.meet.MeetStart
import glass.relay.bridge.meet.MeetStopStep
import glass.relay.bridge.meet.MeetVoiceRule
import glass.relay.bridge.meet.MeetWire
import glass.relay.bridge.meet.TimeBackMoment
import glass.relay.bridge.meet.VoiceAvailability
import glass.relay.bridge.onboarding.ComputerAnswer
import glass.relay.bridge.redeem.OwnerName
import glass.relay.bridge.voice.ConversationIdle
import glass.relay.bridge.voice.VoiceDoor
import glass.relay.bridge.wake.AgentName
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

class FirstConversationModel {
    companion object {
        // Whether HELLO still waits for a name; shared by every model instance.
        @Volatile
        private var helloAwaitsName: Boolean = false
    }

    /**
     * Set by a Setup or SetUpRest open. While set, HELLO waits for a name whatever the chapter.
     */
    private var meetTap = false

    /** The request held back while consent is asked for. */
    private var pending: MeetRequest? = null

    /**
     * While true and the board has no scan landed, facts() reports the glasses as not seeing.
     */
    private var scanAsked = false

    internal lateinit var app: RelayApplication
    private lateinit var prefs: RelayPrefs
    private lateinit var store: SharedPreferences
    private lateinit var _conversation: MutableStateFlow<FirstConversation>
    lateinit var conversation: StateFlow<FirstConversation>
        private set
    private lateinit var _board: MutableStateFlow<MeetBoard>
    lateinit var board: StateFlow<MeetBoard>
        private set
    lateinit var calls: StateFlow<CallsMoment>
        private set
    lateinit var email: StateFlow<MeetEmail>
        private set
    lateinit var glasses: StateFlow<GlassesMoment>
        private set
    lateinit var landed: StateFlow<Bitmap?>
        private set
    lateinit var glimpse: StateFlow<DayGlimpse>
        private set
    lateinit var glimpseLanded: StateFlow<Boolean>
        private set
    lateinit var appsTold: StateFlow<List<String>>
        private set
    lateinit var appsProofs: StateFlow<MeetAppsProofs>
        private set
    lateinit var timeBack: StateFlow<TimeBackMoment>
        private set
    lateinit var plansTold: StateFlow<Set<String>>
        private set
    lateinit var startedSession: StateFlow<String?>
        private set
    private lateinit var _progressPicked: MutableStateFlow<Set<String>>
    lateinit var progressPicked: StateFlow<Set<String>>
        private set
    private lateinit var _progressAccepted: MutableStateFlow<Boolean>
    lateinit var progressAccepted: StateFlow<Boolean>
        private set
    lateinit var stopStep: StateFlow<MeetStopStep>
        private set
    private lateinit var _knowTapped: MutableStateFlow<MeetPortrait.Answer?>
    lateinit var knowTapped: StateFlow<MeetPortrait.Answer?>
        private set
    private lateinit var _knowFixing: MutableStateFlow<Boolean>
    lateinit var knowFixing: StateFlow<Boolean>
        private set
    lateinit var financeDoors: StateFlow<MeetDoors>
        private set
    lateinit var financeAsk: StateFlow<MeetFinanceAsk>
        private set
    private lateinit var reveals: MeetReveal
    lateinit var revealLandings: StateFlow<Int>
        private set
    lateinit var foot: StateFlow<MeetFoot?>
        private set
    lateinit var continueArrivals: StateFlow<Int>
        private set
    lateinit var reconnect: StateFlow<MeetReconnect.State?>
        private set
    lateinit var helloName: StateFlow<String?>
        private set
    private lateinit var _allSet: MutableStateFlow<Boolean>
    lateinit var allSet: StateFlow<Boolean>
        private set
    private lateinit var _asksConsent: MutableStateFlow<Boolean>
    lateinit var asksConsent: StateFlow<Boolean>
        private set
    lateinit var promisesToTell: StateFlow<Boolean>
        private set
    lateinit var asksNotifications: StateFlow<Boolean>
        private set
    private lateinit var _voice: MutableStateFlow<VoiceAvailability?>
    lateinit var voice: StateFlow<VoiceAvailability?>
        private set
    lateinit var stateAnchor: StateFlow<String?>
        private set
    private lateinit var _startAnchor: MutableStateFlow<String?>
    lateinit var startAnchor: StateFlow<String?>
        private set
    var computer: String? = null
        private set
    private lateinit var clock: MeetChapterClock
    private lateinit var hello: MeetHelloName
    lateinit var openedAt: StateFlow<Long>
        private set
    private lateinit var _previous: MutableStateFlow<MeetChapter?>
    lateinit var previous: StateFlow<MeetChapter?>
        private set
    lateinit var backBusy: StateFlow<Boolean>
        private set
    private lateinit var chapterTrace: MeetChapterTrace
    private lateinit var viewTrail: ViewTrailRecorder<MeetViewState>
    lateinit var needFrames: StateFlow<Map<MeetChapter, String>>
        private set
    lateinit var stateFrame: StateFlow<String?>
        private set
    private lateinit var heard: MeetHeard
    private lateinit var boxFit: MeetBoxFit
    lateinit var startRefused: StateFlow<Set<MeetChapter>>
        private set
    private lateinit var link: MeetLink

    /**
     * The headline for [chapter], from what was revealed since the chapter's
     * proofs on [board], spoken with the chosen agent name.
     */
    fun headline(chapter: MeetChapter, board: MeetBoard): Said =
        MeetReveal.headline(
            chapter,
            reveals.since(chapter, board.proofItems[chapter].orEmpty()),
            AgentName.display(prefs.agentName),
        )

    /**
     * Asks the computer to prepare the meeting, once per computer name, and
     * remembers the name only when the ask went out.
     */
    internal fun prepare() {
        // A missing computer name becomes an empty string here. Whether that is sent is left to
        // MeetPrepare.sends.
        val trimmed =
            store
                .getString("onboarding.meetComputer", null)
                ?.trim()
                .orEmpty()
        val asked = store.getStringSet("meet.prepared", emptySet()).orEmpty()
        if (!MeetPrepare.sends(trimmed, asked, review)) return

        // The name is stored only after link.send reports the ask went out, so a failed send is
        // retried on the next prepare().
        if (!link.send("meet.prepare", MeetWire.prepare(trimmed, ownerName = ownerName, language = language))) return

        // asked + trimmed builds a new set rather than changing the one getStringSet returned,
        // which must not be modified in place. A name already in the set leaves it unchanged.
        store.edit().putStringSet("meet.prepared", asked + trimmed).apply()
    }

    internal fun now(): Long = System.currentTimeMillis()

    private fun journal(act: AppAct) = AppJournal.shared.record(act)

    /** Sends over the link and logs when there was no link to send on. */
    private fun send(
        type: String,
        payload: JSONObject,
    ): String? =
        link.sent(type, payload).also { sent ->
            if (sent == null) {
                // sent() returns null when there was no link. The send is only logged then, not
                // retried.
                Diag.i("RelayMeet", "$type not sent: no link")
            }
        }

    private fun record(event: AppEvent.Draft) {
        AppEvents.shared.record(event)
    }

    /** Starts the chapter's clock and trace, and drops the view trail kept so far. */
    private fun chapterStarted(
        chapter: MeetChapter,
        mode: MeetMode,
        fid: String,
    ) {
        // One timestamp is shared by the clock and the trace, so both record the same start time.
        val at = now()
        journal(clock.start(chapter, mode, at))
        // The trail is dropped without keeping it, so snapshots from before this chapter never
        // join its trace. chapterEnded flushes instead.
        viewTrail.flushAndForget()
        record(chapterTrace.begin(chapter, fid, at))
    }

    /** Ends the chapter's clock and trace, and flushes the view trail. */
    private fun chapterEnded(
        chapter: MeetChapter,
        outcome: MeetOutcome,
    ) {
        val at = now()
        journal(clock.end(chapter, outcome, at))
        viewTrail.flush()
        record(chapterTrace.end(chapter, outcome, at))
    }

    /** Hands a view snapshot to the trail while it shows the open chapter. */
    fun viewChanged(state: MeetViewState?) {
        val now = _conversation.value
        // Snapshots for any chapter other than the open one, or taken once all is set, are
        // dropped.
        if (state != null && now.isOpen && !_allSet.value && state.chapter == now.current) {
            viewTrail.saw(state)
        }
    }

    /** Records one control the person used. */
    fun controlled(
        control: MeetControl,
        fid: String?,
    ) {
        record(control.event(fid))
    }

    /** Marks the first words spoken in the open chapter. */
    fun voiceSpokeInChapter() {
        val state = _conversation.value
        // Nothing is marked when the conversation is closed or has no current chapter.
        if (!state.isOpen) {
            return
        }
        state.current?.let { chapterTrace.firstWords(it, now()) }
    }

    /**
     * Holds the conversation's idling while the first conversation is open,
     * and holds jobs while it is on WORK.
     */
    private fun holdQuiet(conversation: FirstConversation) {
        // Both holds are recomputed on every keep(), so closing the conversation releases both.
        // JOB is held only while WORK is the current chapter.
        app.conversation.setConversationHold(ConversationIdle.Hold.MEETING, conversation.isOpen)
        app.conversation.setConversationHold(
            ConversationIdle.Hold.JOB,
            conversation.isOpen && conversation.current == MeetChapter.WORK,
        )
    }

    /** Resets the first conversation, its reveals and the picks made in it. */
    fun forget() {
        // Going through keep() persists the reset and recomputes the holds, previous and the HELLO
        // wait, as any other change would.
        keep(FirstConversation())
        reveals = MeetReveal()

        _progressPicked.value = emptySet()
        _progressAccepted.value = false
        _knowTapped.value = null
        _knowFixing.value = false
    }

    private fun keep(value: FirstConversation) {
        val moved = value.takeLeftOut()
        val kept = moved.conversation
        val left = moved.result

        for (chapter in left) {
            send("meet.event", chapter.payload())
            journal(MeetJournal.leftOut(chapter, now()))
            Diag.state("RelayMeet", "${chapter.chapter.wire} left out, ${chapter.reason}")
        }

        // Left-out chapters are sent and journaled before the kept state is published, persisted
        // and used for the holds.
        _conversation.value = kept
        holdQuiet(kept)
        store
            .edit()
            .putString("meet.conversation", kept.toJson())
            .apply()
        _previous.value = kept.previous(facts())
        // helloWaits reads _conversation.value, so it must run after the new value is published
        // above.
        helloWaits()
    }

    /**
     * Whether HELLO waits for a name: after a setup tap, or while HELLO is
     * open and its name is not settled.
     */
    private fun helloWaits() {
        val conversation = _conversation.value
        // Written into the companion, so the last model instance to call this sets the value for
        // all of them. meetTap alone keeps it true in any chapter.
        helloAwaitsName =
            meetTap ||
            conversation.isOpen &&
            conversation.current == MeetChapter.HELLO &&
            !hello.settled
    }

    /** The line heard in this turn, counted from the start anchor. */
    fun heardLine(
        lines: List<ConversationLine>,
        speaking: Boolean,
    ): String? {
        // Only lines after the start anchor count toward this turn.
        val turn = MeetHeard.turn(lines, _startAnchor.value)
        return heard.show(turn, speaking, now())
    }

    /**
     * Null when the conversation has no lines yet.
     */
    private fun lastLine(): String? = app.conversation.state.value.lines.lastOrNull()?.id

    /** The owner's name, from the name on the order kept at onboarding. */
    private val ownerName: String get() = OwnerName.of(store.getString("onboarding.orderName", null))

    /** The meet language, from the device locales in order. */
    private val language: String
        get() {
            val list = app.resources.configuration.locales
            // Copies the LocaleList in its own order, so the first locale stays first.
            return MeetLanguage.of(List(list.size()) { list[it] })
        }

    /** Whether the signed-in account is a review account. */
    val review: Boolean get() = RelayApplication.account(app).session?.review ?: false

    /** What is known right now about the glasses, the computer and the phone. */
    fun facts(): MeetFacts {
        // Read once so the same name is used for the lookup and for MeetFacts. A null computer, a
        // name matching no listed computer, or a null reachable all give true. Names match
        // ignoring case, and the first match wins.
        val computer = computer
        // An unknown computer counts as reachable.
        val answered =
            computer?.let { name ->
                app.yourAI.computers.value.computers
                    .firstOrNull { it.name.equals(name, ignoreCase = true) }
                    ?.reachable
            } ?: true
        return MeetFacts
            .of(
                paired = prefs.glassesName != null,
                glasses = GlassesModel.of(prefs.glassesName),
                computer = computer,
                computers = emptyList(),
                sessions =
                    app.conversation.jobs.value
                        .sessions
                        .map { it.computer },
                review = review,
                // The glasses count as seeing unless a scan was asked and has not landed.
                glassesSees = !(scanAsked && !_board.value.scanLanded),
                connected = app.glasses.status.value.connected,
                answered = answered,
                standingCapture = false,
                lacks = boxFit.lacks,
                moneyKey = MeetFinanceDoor.onThisPhone(financeAsk = false, hasRows = false),
                glassesConnects = app.glasses.camera.startsVideo,
            )
    }

    /** Opens the first conversation for [request]. */
    fun open(request: MeetRequest) {
        // Without a way to reach a computer the conversation is not begun.
        if (!MeetStart.mayBegin(app.boxes.pairing.canDial, review)) {
            // Returns before any state changes. The launcher is closed and no flow is touched.
            Diag.state("RelayMeet", "first conversation not begun: this phone has no box (${request.origin})")
            FirstConversationLauncher.close()
            return
        }

        // Cleared before any branch, so every route that gets past the box check starts as not all
        // set.
        _allSet.value = false

        // Set before the conversation opens, so HELLO already counts as waiting for a name when it
        // is reached.
        if (request.origin == MeetOrigin.Setup || request.origin == MeetOrigin.SetUpRest) {
            meetTap = true
            helloWaits()
        }

        val microphone =
            if (request.microphone) MeetPermission.GRANTED else MeetPermission.DENIED
        // Worked out before the branch so GlassesLater runs with the same voice mode and reason as
        // a full start.
        val start = MeetVoiceRule.start(_voice.value, microphone)

        // These three origins return before MeetStart is built, so they skip the consent check and
        // the acts below.
        when (request.origin) {
            MeetOrigin.FinishSettingUp -> {
                resume()
                return
            }

            MeetOrigin.Relaunch -> {
                relaunched()
                return
            }

            MeetOrigin.GlassesLater -> {
                runAlone(MeetChapter.GLASSES, start.mode, start.reason)
                return
            }

            MeetOrigin.Setup, MeetOrigin.SetUpRest -> run {}
        }

        // A review account names no computer.
        val beginning = if (review) null else request.computer

        val onboarding =
            MeetStart(
                computer = beginning,
                names = AgentName.choices,
                voice = start.mode,
                explicit = request.origin == MeetOrigin.SetUpRest,
                ownerName = ownerName,
                language = language,
                computerAnswer = ComputerAnswer.of(prefs.computerAnswer),
            )

        val voiceState = app.conversation.voice.value
        // A refused microphone is DENIED for MeetPermission but only Undetermined for VoiceDoor,
        // so the door may still ask for it.
        val taken =
            onboarding.acts(
                glassesPaired = prefs.glassesName != null,
                door =
                    VoiceDoor.of(
                        liveVoiceSession = voiceState.session.active && !voiceState.byWake,
                        consentGiven = prefs.consentGiven,
                        microphone =
                            if (request.microphone) VoiceDoor.Microphone.Granted else VoiceDoor.Microphone.Undetermined,
                        wakeListening =
                            voiceState.session.active &&
                                voiceState.byWake,
                    ),
                microphone = microphone,
            )
        if (taken == null) {
            // Consent is asked first; the request waits until then.
            pending = request
            _asksConsent.value = true
            return
        }

        // Acts run in the order returned. BeginConversation gets beginning, which is null for a
        // review account.
        for (act in taken) {
            when (act) {
                // Computer commands go out only where the account allows them.
                is MeetAct.Allow -> {
                    if (ReviewAccount.allows(ReviewAccount.Act.ComputerCommand, review)) {
                        send("computer.command", act.grant.payload())
                    }
                }

                is MeetAct.Trust -> {
                    if (ReviewAccount.allows(ReviewAccount.Act.ComputerCommand, review)) {
                        send("computer.command", act.payload)
                    }
                }

                is MeetAct.Send -> send("meet.start", act.payload)

                MeetAct.Listen -> {
                    // The wake-word pref is set before the capture service starts wake listening.
                    prefs.wakeWordOn = true
                    RelayCaptureService.startWake(app)
                }

                MeetAct.OpenVoice -> {
                    app.conversation.openVoice()
                    voiceAsked()
                }

                MeetAct.RecordMet -> prefs.hasMetAgent = true

                MeetAct.BeginConversation -> begin(beginning, start.mode, start.reason, onboarding.resume)
            }
        }
    }

}

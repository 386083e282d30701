package glass.relay.app.meet

import android.content.Context
import glass.relay.app.RelayApplication
import glass.relay.app.telemetry.Diag
import glass.relay.bridge.RelayCaptureService
import glass.relay.bridge.diagnostics.AppAct
import glass.relay.bridge.diagnostics.MeetControl
import glass.relay.bridge.meet.BoxGivenName
import glass.relay.bridge.meet.CallsMoment
import glass.relay.bridge.meet.CaptionSource
import glass.relay.bridge.meet.FirstConversation
import glass.relay.bridge.meet.MeetAppsProofs
import glass.relay.bridge.meet.MeetBoard
import glass.relay.bridge.meet.MeetBoxFit
import glass.relay.bridge.meet.MeetCaptionHandover
import glass.relay.bridge.meet.MeetCard
import glass.relay.bridge.meet.MeetChapter
import glass.relay.bridge.meet.MeetHelloName
import glass.relay.bridge.meet.MeetJournal
import glass.relay.bridge.meet.MeetOutcome
import glass.relay.bridge.meet.MeetReplay
import glass.relay.bridge.meet.MeetReveal
import glass.relay.bridge.meet.MeetWait
import glass.relay.bridge.meet.MeetWire
import glass.relay.bridge.meet.TimeBackMoment
import glass.relay.bridge.meet.VoiceAvailability
import glass.relay.bridge.wake.AgentName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

class FirstConversationModel private constructor(
    private val app: RelayApplication,
) {
    private val prefs = app.prefs
    private val store = app.getSharedPreferences("glass.relay.meet", Context.MODE_PRIVATE)

    /**
     * SupervisorJob keeps one failing launch from cancelling the others on this scope.
     */
    private val main = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * The conversation starts knowing whether a wake name is already set.
     */
    private val _conversation = MutableStateFlow(FirstConversation(app.conversation.wakeName.value != null))

    private val _board = MutableStateFlow(MeetBoard())

    private val _calls = MutableStateFlow(CallsMoment())

    private val _appsProofs = MutableStateFlow(MeetAppsProofs())

    private val _timeBack = MutableStateFlow(TimeBackMoment())

    private var reveals = MeetReveal(isArrived = { app.isRelayAccessibilityEnabled() })
    private val _revealLandings = MutableStateFlow(0)

    private val _allSet = MutableStateFlow(false)

    private val _voice = MutableStateFlow(
        VoiceAvailability.of(null, app.creditsSpent)
    )

    private var quietAsked = false

    private val _stateAnchor = MutableStateFlow("")

    private var hello = MeetHelloName(prefs.agentName)

    private var chapterOpenedAtMs = now()
    private val _openedAt = MutableStateFlow(chapterOpenedAtMs)
    private val _needFrames = MutableStateFlow(mapOf<MeetChapter, String>())

    /**
     * Written from talked and read inside the coroutine launched there, so each sees the latest
     * voice state.
     */
    @Volatile
    private var lastVoiceState: String? = null
    private val _stateFrame = MutableStateFlow("")
    private var replay: MeetReplay? = null

    private val handover = MeetCaptionHandover()
    private var boxFit = MeetBoxFit(store.getStringSet("meet.boxLacks", null).orEmpty())
    private val chapterAsks = ConcurrentHashMap<String, MeetChapter>()
    private val _startRefused = MutableStateFlow(emptySet<MeetChapter>())
    private val link = MeetLink(app)

    private fun talked(payload: JSONObject) {
        val said = payload.opt("voice_state") as? String
        lastVoiceState = said
        _voice.value = VoiceAvailability.of(said, app.creditsSpent)
        // Out of credit: read the spent credit again off the main thread, and only
        // apply it if no newer voice state has arrived in the meantime.
        if (said == VoiceAvailability.NO_CREDIT.wire) {
            main.launch {
                val spent = withContext(Dispatchers.IO) { app.creditsSpent }
                if (lastVoiceState == said) {
                    _voice.value = VoiceAvailability.of(said, spent)
                }
            }
        }
        // The name the box gives rides in the same payload; an echo of our own name is not adopted.
        val wirePresent = payload.opt("name")
        BoxGivenName.of(
            seen = wirePresent as? String,
            stored = store.getString("agent.name.fromBox", null),
            heard = prefs.agentName,
            enrolled = prefs.glassesName != null,
            asked = app.conversation.wakeNamesToldRecently(),
        )?.let { g ->
            store.edit().putString("agent.name.fromBox", g.seen).apply()
            if (!g.echo) {
                if (_conversation.value.isOpen && _conversation.value.current == MeetChapter.HELLO) {
                    // Runs before prefs.agentName is overwritten below, so the previous name is
                    // what saidByVoice compares against.
                    MeetHelloName.saidByVoice(g, prefs.agentName)?.let { settleName(it, MeetHelloName.By.VOICE) }
                }
                // With no name to adopt, talked ends here and none of the prefs below change.
                val given = g.name ?: return
                prefs.agentNameSource = AgentName.Source.Box.raw
                prefs.agentNameChosen = true
                prefs.agentName = given
                if (g.turnsOnListening) {
                    prefs.wakeWordOn = true
                    RelayCaptureService.startWake(app)
                }
                app.wakeWord.enrolmentChanged()
            }
        }
    }

    private fun apply(event: MeetBoard.Inbound, wireText: String) {
        val value = _conversation.value
        // Late work the board absorbs goes no further: no replay check, no state or proof
        // handling.
        _board.value.takeLateWork(event, value.current, value.outcomes[MeetChapter.WORK] != null)?.let {
            _board.value = it
            return
        }
        // A chapter the box reports as ended again after it was reopened stays open.
        replay?.let { week ->
            if (week.keepsOff(event, now())) {
                // The cast assumes keepsOff answers true only for a Done event. Any other event
                // reaching here would throw ClassCastException.
                val done = (event as MeetBoard.Inbound.Done).done
                Diag.state("RelayMeet", "${done.chapter.wire} ${done.outcome.wire}" +
                    " again, the box's replay of a reopened chapter; kept open")
                return
            }
        }
        // The board takes the event before the branches below run, so they see it. The proof count
        // passed to lands already includes this proof, and resumeWhereTheBoxIs reads the new
        // state.
        _board.value = _board.value.apply(event)
        when (event) {
            is MeetBoard.Inbound.State -> {
                _stateFrame.value = wireText
                val fresh = app.conversation.state.value.lines
                val heard = CaptionSource.answer(fresh, _stateAnchor.value)
                if (handover.takes(event.state, heard)) _stateAnchor.value = lastLine()
                if (resumeWhereTheBoxIs()) return
                // The screen follows the chapter the box walked to; the one it left counts as skipped.
                event.state.chapter?.let { chapter ->
                    _conversation.value.followVoice(chapter, facts(), achieved()).let { move ->
                        if (move.result !is FirstConversation.Move.Stay) {
                            // The chapter being left is ended as SKIPPED before keep() replaces
                            // the conversation, while current still names it.
                            _conversation.value.current?.let { left -> chapterEnded(left, MeetOutcome.SKIPPED) }
                            keep(move.conversation)
                            follow(move.result, false)
                            return
                        }
                    }
                }
            }
            is MeetBoard.Inbound.Card -> when (val card = event.card) {
                is MeetCard.Calendar -> {
                    receiveCalendar(card.card)
                    return
                }
                else -> Unit
            }
            is MeetBoard.Inbound.Proof -> {
                if (reveals.lands(
                        event.proof.chapter,
                        _board.value.proofItems[event.proof.chapter].orEmpty().size,
                    )) {
                    _revealLandings.value += 1
                }
            if (event.proof.chapter == MeetChapter.CALLS) _calls.value = _calls.value.proven(event.proof.proposal)

                if (event.proof.chapter == MeetChapter.APPS) {
                    _appsProofs.value = _appsProofs.value.place(event.proof)
                }

                if (event.proof.chapter == MeetChapter.TIMEBACK) {
                    _timeBack.value = _timeBack.value.place(event.proof)
                }

                // A proof in the hello may settle the agent's name while it is still open.
                if (event.proof.chapter == MeetChapter.HELLO && !hello.settled) {
                    MeetHelloName.provenByBox(
                        event.proof,
                        AgentName.choices,
                        store.getString("agent.name.fromBox", null),
                        prefs.agentName,
                    )?.let { settleName(it, MeetHelloName.By.VOICE); return }
                }
            }
            is MeetBoard.Inbound.Need -> {
                // Keep the frame each need arrived on, per chapter.
                _needFrames.value = _needFrames.value + (event.need.chapter to wireText)
                _timeBack.value = _timeBack.value.asked(event.need)
                perform(event.need)
                if (event.need.chapter == MeetChapter.FINANCE) financeAsked(event.need)
            }
            is MeetBoard.Inbound.Done -> {
                val result = event.done
                // The name is settled before boxEnded closes the hello, so the settle still sees
                // it open.
                if (result.chapter == MeetChapter.HELLO && result.outcome == MeetOutcome.DONE && !hello.settled) {
                    MeetHelloName.doneByBox(store.getString("agent.name.fromBox", null), prefs.agentName)
                        ?.let { settleName(it, MeetHelloName.By.BOX) }
                }
                boxEnded(result.chapter, result.outcome, result.reason)
                resumeWhereTheBoxIs()
            }
        }
    }

    // When the screen is still on the hello but the box holds the meeting on a later
    // chapter, the hello is ended and the screen goes on from the box's chapter.
    private fun resumeWhereTheBoxIs(): Boolean {
        val chapter = _board.value.state?.chapter ?: return false
        val value = _conversation.value
        if (value.current != MeetChapter.HELLO) {
            return false
        }
        val moved = value.resumeHeld(chapter, _board.value.dones, !hello.touched, facts())
        if (moved.result !is FirstConversation.Move.Open) {
            return false
        }
        Diag.state("RelayMeet", "the box held this meeting on ${chapter.wire}; the screen goes on from there")
        // If the resumed conversation holds no outcome for the hello, it is recorded as DONE.
        chapterEnded(MeetChapter.HELLO, moved.conversation.outcomes[MeetChapter.HELLO] ?: MeetOutcome.DONE)
        keep(moved.conversation)
        follow(moved.result, false)
        return true
    }

    private fun askChapter(chapter: MeetChapter): String? {
        val value = _conversation.value
        val body = MeetWire.chapter(
            chapter,
            facts(),
            knownNumber,
            value.alone == null && !boxFit.lacks.contains(MeetChapter.VIDEO),
            accountEmail(),
        )
        val id = link.ask("meet.chapter", body)
        // With no link there is no id, so no entry is kept and callers such as askAgain pass null
        // on.
        if (id == null) {
            Diag.i("RelayMeet", "meet.chapter not sent: no link")
            return null
        }
        // Kept so chapterAnswered can map the box's reply back to the chapter asked for.
        chapterAsks[id] = chapter
        return id
    }

    private fun askAgainQuietly() {
        val current = _conversation.value.current
        // Once quietAsked is set, later calls do nothing until it is cleared.
        if (current != null && !quietAsked && !_allSet.value) {
            val value = _board.value
            if (MeetWait.asksAgainQuietly(
                    current,
                    MeetWait.cardHere(current, value),
                    now() - chapterOpenedAtMs,
                    value.spoke(current),
                )) {
                quietAsked = true
                journal(MeetJournal.recovered(current, "asked_again", now()))
                Diag.state("RelayMeet", "${current.wire} asked for again quietly")
                askChapter(current)
            }
        }
    }

    fun askAgain(chapter: MeetChapter) {
        // For a chapter that is not open, only the control is reported, with no request id.
        if (_conversation.value.current != chapter) {
            controlled(MeetControl.AskAgain, null)
            return
        }
        _startRefused.value = _startRefused.value - chapter
        _board.value = _board.value.clearSteps(chapter)
        // Restarting the open time makes the quiet re-ask wait count from this ask.
        chapterOpenedAtMs = now()
        _openedAt.value = chapterOpenedAtMs
        Diag.state("RelayMeet", "${chapter.wire} asked for again")
        journal(
            AppAct(
                AppAct.Kind.ACTION,
                now(),
                mapOf(
                    "action" to AppAct.Value.Id("meeting.ask-again"),
                    "outcome" to AppAct.Value.Id(chapter.wire),
                ),
            )
        )
        controlled(MeetControl.AskAgain, askChapter(chapter))
    }

    private fun chapterAnswered(id: String, refusal: String?) {
        // remove makes each reply id count at most once. Unknown or already answered ids are
        // ignored.
        val chapter = chapterAsks.remove(id) ?: return
        if (refusal == null) {
            // A successful start means the box does know the chapter. forget returning null means
            // nothing changed, so nothing is written.
            boxFit.forget(chapter)?.let { saveBoxFit(it) }
            _startRefused.value = _startRefused.value - chapter
            return
        }
        // A refusal for a chapter that is no longer open is dropped; its id was already removed
        // above.
        if (_conversation.value.current == chapter) {
            when (MeetBoxFit.refusal(refusal)) {
                MeetBoxFit.Refusal.UNKNOWN_CHAPTER -> {
                    Diag.state("RelayMeet", "the box does not know ${chapter.wire}; planned out")
                    boxFit.learn(chapter)?.let { saveBoxFit(it) }
                    journal(MeetJournal.boxLacks(chapter, now()))
                    boxEnded(chapter, MeetOutcome.SKIPPED, "box_lacks")
                }
                MeetBoxFit.Refusal.OTHER -> {
                    Diag.state("RelayMeet", "the box refused ${chapter.wire}")
                    journal(MeetJournal.startRefused(chapter, now()))
                    _startRefused.value = _startRefused.value + chapter
                }
            }
        }
    }

    private fun saveBoxFit(next: MeetBoxFit) {
        boxFit = next
        // Read back at construction under the same key, so learned lacks survive restarts. apply()
        // writes asynchronously.
        store.edit().putStringSet("meet.boxLacks", next.kept()).apply()
    }

    private fun boxEnded(chapter: MeetChapter, outcome: MeetOutcome, reason: String? = null) {
        val value = _conversation.value
        val moved = value.boxEnded(chapter, outcome, facts())
        // chapterEnded fires only when the chapter's outcome goes from absent to present, so a
        // repeated Done from the box is not recorded twice.
        if (moved.conversation.outcomes[chapter] != null && value.outcomes[chapter] == null) {
            chapterEnded(chapter, outcome)
        }
        if (chapter == value.current && outcome == MeetOutcome.SKIPPED) {
            // The "preflight:" prefix is cut from the reason, so "preflight:x" is journalled as
            // "x".
            journal(MeetJournal.boxLeftOut(chapter, reason?.replace("preflight:", ""), now()))
        }
        keep(moved.conversation)
        follow(moved.result)
        // value was read before the move, so this checks that WORK was the open chapter when the
        // box ended it, not after follow moved on.
        if (chapter == MeetChapter.WORK && outcome == MeetOutcome.DONE && value.current == MeetChapter.WORK) {
            main.launch { askAtTheWorksEnd() }
        }
    }

    companion object {
        @Volatile
        var helloAwaitsName = false
            private set

        @Volatile
        private var shared: FirstConversationModel? = null

        fun of(context: Context): FirstConversationModel =
            shared ?: synchronized(this) {
                // Double-checked locking: shared is @Volatile, so a thread that sees it non-null
                // also sees a fully built model. The lock is taken only while it is still null,
                // and one instance is kept per process whatever Context is passed.
                shared ?: FirstConversationModel(RelayApplication.from(context)).also { shared = it }
            }
    }
}

package glass.relay.app.meet

import android.content.Context
import android.content.Intent
import android.net.Uri
import glass.relay.app.RelayApplication
import glass.relay.app.telemetry.Diag
import glass.relay.app.telemetry.Telemetry
import glass.relay.bridge.diagnostics.AppAct
import glass.relay.bridge.meet.FirstConversation
import glass.relay.bridge.meet.MeetAgents
import glass.relay.bridge.meet.MeetBoard
import glass.relay.bridge.meet.MeetChapter
import glass.relay.bridge.meet.MeetEvent
import glass.relay.bridge.meet.MeetNeed
import glass.relay.bridge.meet.MeetOffer
import kotlinx.coroutines.flow.MutableStateFlow

class FirstConversationModel private constructor(app: RelayApplication) {
    internal val app = app

    /** Plan vendors already reported to the box, so each one is told only once. */
    private val _plansTold = MutableStateFlow<Set<String>>(emptySet())

    private val _conversation = MutableStateFlow(FirstConversation())
    private val _board = MutableStateFlow(MeetBoard())
    private val _startedSession = MutableStateFlow<String?>(null)

    /** Why the last [startSession] failed, empty if the failure gave no message; null when it did not fail. */
    @Volatile var startRefusal: String? = null
        private set

    private val needsDone = mutableSetOf<String>()

    /** A picked file: its bytes, its name and the offer it belongs to. */
    private class CalendarPick(val data: ByteArray, val name: String, val offer: MeetOffer)


    fun peopleContacts(offer: MeetOffer, sent: Boolean, fault: String?) {
        val event = people { ways ->
            peopleContactsEvent(offer, sent, fault, this, ways = ways)
        }
        meetStep(step = if (sent) "people_contacts_sent" else "people_contacts_failed")
        Diag.state("RelayMeet", "people contacts ${if (sent) "sent" else "not sent"}${if (event == null) "" else ", told the box"}")
        // The step and log are written on every call, but the box hears only when people returned
        // an event.
        if (event != null) event(event, MeetChapter.PEOPLE)
    }

    /** Nothing was picked for [offer]; [refusal] says why, when there is a reason. */
    fun peoplePickedNothing(offer: MeetOffer, refusal: String? = null) {
        people { ways -> ways.picked(offer, refusal) }
        if (refusal != null) Diag.state("RelayMeet", "people export refused for ${offer.id}")
    }

    /** Reports how a people export upload went, and tells the box when there is something to tell. */
    fun peopleUploaded(offer: MeetOffer, lands: MeetOffer, upload: String?, fault: String?, uploadFailed: String) {
        val event = people { ways ->
            ways.uploaded(offer, lands, upload, fault, uploadFailed, _conversation.value.current, now())
        }
        meetStep(step = if (upload == null) "people_export_failed" else "people_export_sent")
        Diag.state("RelayMeet", "people export for ${lands.id} ${if (upload == null) "did not go" else "went up"}${if (event == null) "" else ", told the box"}")
        if (event != null) event(event, MeetChapter.PEOPLE)
    }

    private fun meetStep(step: String, outcome: String? = null) {
        val values = mutableMapOf<String, AppAct.Value>(
            "flow" to AppAct.Value.Id("meeting"),
            "step" to AppAct.Value.Id(step),
        )
        if (outcome != null) values["outcome"] = AppAct.Value.Id(outcome)
        journal(AppAct(AppAct.Kind.FLOW_STEP, now(), values))
    }

    fun planConnected(vendor: String) {
        if (vendor in _plansTold.value)
            return
        // Recorded before the event goes out, so a second call for the same vendor returns early.
        _plansTold.value += vendor
        event(MeetEvent.PlanConnected(vendor), MeetChapter.SMARTER)
    }

    suspend fun startSession(computer: String, text: String? = null): String? {
        // Cleared first so a refusal from an earlier call is not reported for this one.
        startRefusal = null
        val send = app.conversation.boxRequest
        if (send == null) {
            startRefusal = "Your AI is offline."
            return null
        }
        try {
            var sessionId: String? = null
            // zip pairs each start frame with its body and stops at the shorter list; only replies
            // to "session.command" set the session id, and a later such reply overrides an earlier
            // one.
            for ((frame, body) in MeetAgents.START_FRAMES.zip(MeetAgents.start(computer, null, text))) {
                val reply = send(frame, body, 30_000)
                if (frame == "session.command")
                    sessionId = MeetAgents.opened(reply)
            }
            // With no session id this returns null while startRefusal stays null, unlike the
            // offline and exception paths.
            if (sessionId == null) return null
            _startedSession.value = sessionId
            event(MeetEvent.SessionStarted(sessionId), MeetChapter.AGENTS)
            return sessionId
        } catch (e: Exception) {
            Diag.w("RelayMeet", "Start one was refused: ${e.message}")
            // An empty string rather than null, so a failure without a message still reads as a
            // failure.
            startRefusal = e.message.orEmpty()
            return null
        }
    }

    /**
     * Carries out what the box asked for. Only [MeetNeed.Kind.OpenSpotify] is acted on,
     * once per chapter and link.
     */
    private fun perform(need: MeetNeed) {
        if (need.kind == MeetNeed.Kind.OpenSpotify) {
            // Keyed so a reply that arrives twice does not open the app twice.
            if (!needsDone.add("${need.chapter.wire}.spotify.${need.url.orEmpty()}")) return
            val url = need.url
            if (url != null && Telemetry.isForeground()) {
                // startActivity throwing, such as when no app handles the intent in that package,
                // counts as not opened.
                val opened = try {
                    app.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        .setPackage("com.spotify.music")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    true
                } catch (e: Exception) {
                    false
                }
                Diag.i("RelayMeet", "Spotify ${if (opened) "opened" else "is not on this phone"}")
                // The chapter is marked handled only when an open was tried; the fallback below
                // reports false without marking it.
                _board.value = _board.value.handled(need.chapter)
                event(MeetEvent.SpotifyOpened(opened), need.chapter)
                return
            }
            Diag.i("RelayMeet", "open_spotify with ${if (url == null) "no Spotify link" else "Relay not in front"}")
            event(MeetEvent.SpotifyOpened(false), need.chapter)
        }
    }

    companion object {
        @Volatile var helloAwaitsName = false
            private set

        @Volatile
        private var shared: FirstConversationModel? = null

        /** One model per process. */
        fun of(context: Context): FirstConversationModel =
            shared ?: synchronized(this) {
                // The second null check inside the lock makes two threads racing past the first
                // check build only one model; @Volatile lets the unlocked read see a finished
                // instance.
                shared ?: FirstConversationModel(RelayApplication.from(context))
                    .also { shared = it }
            }
    }
}

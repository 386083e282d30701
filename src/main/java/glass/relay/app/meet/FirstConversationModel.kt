package glass.relay.app.meet

import android.content.SharedPreferences
import android.graphics.Bitmap
import glass.relay.app.RelayApplication
import glass.relay.app.RelayPrefs
import glass.relay.app.telemetry.ViewTrailRecorder
import glass.relay.app.voice.PhoneCallPause
import glass.relay.bridge.diagnostics.MeetChapterTrace
import glass.relay.bridge.diagnostics.MeetViewState
import glass.relay.bridge.glasses.GlassesBLEPhoto
import glass.relay.bridge.glasses.GlassesHoldVideo
import glass.relay.bridge.glasses.GlassesTapPictures
import glass.relay.bridge.meet.CallsMoment
import glass.relay.bridge.meet.DayGlimpse
import glass.relay.bridge.meet.FirstConversation
import glass.relay.bridge.meet.GlassesMoment
import glass.relay.bridge.meet.MeetAppsProofs
import glass.relay.bridge.meet.MeetBackAsk
import glass.relay.bridge.meet.MeetBoard
import glass.relay.bridge.meet.MeetBoxFit
import glass.relay.bridge.meet.MeetCalendarArrivals
import glass.relay.bridge.meet.MeetCalendarImport
import glass.relay.bridge.meet.MeetCaptionHandover
import glass.relay.bridge.meet.MeetChapter
import glass.relay.bridge.meet.MeetChapterClock
import glass.relay.bridge.meet.MeetConnectStamp
import glass.relay.bridge.meet.MeetDoors
import glass.relay.bridge.meet.MeetEmail
import glass.relay.bridge.meet.MeetEvent
import glass.relay.bridge.meet.MeetFitnessMoment
import glass.relay.bridge.meet.MeetFoot
import glass.relay.bridge.meet.MeetHeard
import glass.relay.bridge.meet.MeetHelloName
import glass.relay.bridge.meet.MeetNet
import glass.relay.bridge.meet.MeetPeopleWays
import glass.relay.bridge.meet.MeetPortrait
import glass.relay.bridge.meet.MeetReconnect
import glass.relay.bridge.meet.MeetReveal
import glass.relay.bridge.meet.MeetShown
import glass.relay.bridge.meet.MeetStopStep
import glass.relay.bridge.meet.MeetVoiceReopen
import glass.relay.bridge.meet.TimeBackMoment
import glass.relay.bridge.meet.VoiceAvailability
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap

/**
 * Holds every state flow of the first conversation. All listener callbacks hop onto the main scope
 * before they touch this state.
 */
class FirstConversationModel private constructor(private val app: RelayApplication) {
    // ——— conversation ———————————————————————————————————————————————
    private val prefs = RelayPrefs(app)
    /**
     * Mode 0 is Context.MODE_PRIVATE. The same store backs the restored conversation, the computer
     * name and the box-fit set below.
     */
    private val store: SharedPreferences = app.getSharedPreferences("relay", 0)
    /**
     * SupervisorJob keeps one failed launched callback from cancelling the others.
     * Dispatchers.Main keeps every mutation on the main thread.
     */
    private val main = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Restores the conversation saved under "meet.conversation". On a first run getString yields
     * null.
     */
    private val _conversation = MutableStateFlow(FirstConversation.fromJson(store.getString("meet.conversation", null)))
    val conversation: StateFlow<FirstConversation> get() = _conversation
    private val _board = MutableStateFlow(MeetBoard())
    val board: StateFlow<MeetBoard> get() = _board
    private val _calls = MutableStateFlow(CallsMoment())
    val calls: StateFlow<CallsMoment> get() = _calls
    private val _email = MutableStateFlow(MeetEmail())
    val email: StateFlow<MeetEmail> get() = _email
    private val _glasses = MutableStateFlow(GlassesMoment())
    val glasses: StateFlow<GlassesMoment> get() = _glasses
    private val _landed = MutableStateFlow<Bitmap?>(null)
    val landed: StateFlow<Bitmap?> get() = _landed
    private val _glimpse = MutableStateFlow<DayGlimpse?>(null)
    val glimpse: StateFlow<DayGlimpse?> get() = _glimpse
    private val _glimpseLanded = MutableStateFlow(false)
    val glimpseLanded: StateFlow<Boolean> get() = _glimpseLanded
    private val _appsTold = MutableStateFlow<List<String>>(emptyList())
    val appsTold: StateFlow<List<String>> get() = _appsTold
    private val _appsProofs = MutableStateFlow(MeetAppsProofs())
    val appsProofs: StateFlow<MeetAppsProofs> get() = _appsProofs
    private val _timeBack = MutableStateFlow(TimeBackMoment())
    val timeBack: StateFlow<TimeBackMoment> get() = _timeBack
    private val _plansTold = MutableStateFlow<Set<String>>(emptySet())
    val plansTold: StateFlow<Set<String>> get() = _plansTold
    private val _startedSession = MutableStateFlow<String?>(null)
    val startedSession: StateFlow<String?> get() = _startedSession
    private val _progressPicked = MutableStateFlow<Set<String>>(emptySet())
    val progressPicked: StateFlow<Set<String>> get() = _progressPicked
    private val _progressAccepted = MutableStateFlow(false)
    val progressAccepted: StateFlow<Boolean> get() = _progressAccepted
    private val _stopStep = MutableStateFlow(MeetStopStep())
    val stopStep: StateFlow<MeetStopStep> get() = _stopStep
    private val _knowTapped = MutableStateFlow<MeetPortrait.Answer?>(null)
    val knowTapped: StateFlow<MeetPortrait.Answer?> get() = _knowTapped
    private val _knowFixing = MutableStateFlow(false)
    val knowFixing: StateFlow<Boolean> get() = _knowFixing
    private val financeRule = MeetDoors()
    private val _financeDoors = MutableStateFlow(MeetDoors())
    val financeDoors: StateFlow<MeetDoors> get() = _financeDoors
    private val _financeAsk = MutableStateFlow<MeetFinanceAsk?>(null)
    val financeAsk: StateFlow<MeetFinanceAsk?> get() = _financeAsk
    private var reveals = MeetReveal()
    private val _revealLandings = MutableStateFlow(0)
    val revealLandings: StateFlow<Int> get() = _revealLandings
    private val _foot = MutableStateFlow<MeetFoot>(MeetFoot.Empty)
    val foot: StateFlow<MeetFoot> get() = _foot
    private val _continueArrivals = MutableStateFlow(0)
    val continueArrivals: StateFlow<Int> get() = _continueArrivals
    private val _reconnect = MutableStateFlow<MeetReconnect.State>(MeetReconnect.State.None)
    val reconnect: StateFlow<MeetReconnect.State> get() = _reconnect
    private val _helloName = MutableStateFlow<String?>(null)
    val helloName: StateFlow<String?> get() = _helloName
    private val _allSet = MutableStateFlow(false)
    val allSet: StateFlow<Boolean> get() = _allSet
    private val _asksConsent = MutableStateFlow(false)
    val asksConsent: StateFlow<Boolean> get() = _asksConsent
    private val _promisesToTell = MutableStateFlow(false)
    val promisesToTell: StateFlow<Boolean> get() = _promisesToTell
    private val _asksNotifications = MutableStateFlow(false)
    val asksNotifications: StateFlow<Boolean> get() = _asksNotifications
    private val _voice = MutableStateFlow<VoiceAvailability?>(null)
    val voice: StateFlow<VoiceAvailability?> get() = _voice
    private val _stateAnchor = MutableStateFlow<String?>(null)
    val stateAnchor: StateFlow<String?> get() = _stateAnchor
    private val _startAnchor = MutableStateFlow<String?>(null)
    val startAnchor: StateFlow<String?> get() = _startAnchor
    /**
     * Loaded once at construction. Later changes arrive through the preference listener registered
     * below.
     */
    private var computer: String? = store.getString("meet.computer", null)
    private val clock = MeetChapterClock()
    private val needsDone = mutableSetOf<String>()
    private var hello = MeetHelloName()
    private var net = MeetNet(now())
    private val openedChapters = mutableSetOf<MeetChapter>()
    /**
     * The same timestamp seeds both the private field and the openedAt flow, so they start equal.
     */
    private var chapterOpenedAtMs = now()
    private val _openedAt = MutableStateFlow(chapterOpenedAtMs)
    val openedAt: StateFlow<Long> get() = _openedAt
    private val _previous = MutableStateFlow<MeetChapter?>(null)
    val previous: StateFlow<MeetChapter?> get() = _previous
    private val _backBusy = MutableStateFlow(false)
    val backBusy: StateFlow<Boolean> get() = _backBusy
    private val backAsk = MeetBackAsk()
    private val shownBook = MeetShown()
    private val footCue = MeetFoot.Cue()
    private val declined = mutableSetOf<MeetChapter>()
    private val reconnectRule = MeetReconnect()
    private val voiceReopen = MeetVoiceReopen()
    private val chapterTrace = MeetChapterTrace()
    private val viewTrail = ViewTrailRecorder<MeetViewState> { record(it.event) }

    /**
     * Init blocks and property initializers run top to bottom. This block runs before heard is
     * assigned, so it must not read heard.
     */
    init {
        _needFrames = MutableStateFlow(emptyMap())
        needFrames = _needFrames
        _stateFrame = MutableStateFlow(null)
        stateFrame = _stateFrame
    }

    private val heard = MeetHeard()

    init {
        handover = MeetCaptionHandover()
        // An absent "meet.boxLacks" set falls back to an empty set.
        boxFit = MeetBoxFit.of(store.getStringSet("meet.boxLacks", emptySet()))
        chapterAsks = ConcurrentHashMap()
        _startRefused = MutableStateFlow(emptySet())
        startRefused = _startRefused
        lastReach = MeetReconnect.Reach(false, false)

        // Each link callback only launches onto the main scope. Link work therefore never runs on
        // the caller's thread.
        link = MeetLink(
            { inbound, id -> main.launch { linkInbound(inbound, id) } },
            { payload -> main.launch { linkPayload(payload) } },
            { main.launch { linkStart() } },
            { id, ok -> main.launch { linkAnswer(id, ok) } },
        )

        // Reacts only when the meet computer preference changes.
        joined = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == "onboarding.meetComputer") main.launch { onMeetComputer() }
        }

        // onCalls is true only while the conversation is open and its current chapter is CALLS.
        // tell always tags the event with CALLS, whatever chapter is current.
        callMeeting = object : PhoneCallPause.Meeting {
            override val open get() = _conversation.value.isOpen
            override val onCalls get() = open && _conversation.value.current == MeetChapter.CALLS
            override fun tell(event: MeetEvent) {
                this@FirstConversationModel.event(event, MeetChapter.CALLS)
            }
        }

        // Hands the current chapter to the glasses only while the conversation is open.
        mealMeeting = object : GlassesTapPictures.Meals {
            override fun current(): MeetChapter? {
                val current = _conversation.value.current
                return if (_conversation.value.isOpen) current else null
            }

            override fun shot(atMs: Long) {
                main.launch { mealShot(atMs) }
            }

            override fun photo(data: ByteArray) {
                main.launch { mealPhoto(data) }
            }
        }

        // Called with the restored conversation before any handler is handed to app, so quiet
        // state reflects the saved chapter first.
        holdQuiet(_conversation.value)
        // callMeeting and mealMeeting are built above before they are installed, so app never
        // receives an unset handler.
        app.calls.meeting = callMeeting
        app.glassesCamera.pictures.meals = mealMeeting
        app.conversation.link.add(link)
        // Replay the link's last talk state, if it kept one.
        app.conversation.link.lastTalkState?.payloadObject()?.let { payload ->
            main.launch { talked(payload) }
        }
        // Android keeps preference listeners only weakly. The joined field holds the strong
        // reference that keeps this listener alive.
        store.registerOnSharedPreferenceChangeListener(joined)
        // Dispatchers.Main posts rather than runs inline. When this model is built on the main
        // thread, prepare and the replayed talked call start only after the rest of this init has
        // assigned the photo, calendar and fitness flows.
        main.launch { prepare() }

        front = true
        photoLock = Any()
        blePhoto = GlassesBLEPhoto()
        _photoPhase = MutableStateFlow(GlassesBLEPhoto.Phase.Waiting)
        photoPhase = _photoPhase
        glassesChapter = object : GlassesTapPictures.Chapter {
            // The glasses may take a picture only when chapterTakes accepts both the on-screen
            // state and the current glasses step.
            override fun takes(): Boolean =
                GlassesBLEPhoto.chapterTakes(onScreen(), _glasses.value.step)

            override fun camera(camera: GlassesBLEPhoto.Camera) {
                glassesCamera(camera)
            }

            override fun voicePhoto(): Boolean = this@FirstConversationModel.voicePhoto()
        }
        // glassesChapter is fully built before it is installed on the camera pictures.
        app.glassesCamera.pictures.chapter = glassesChapter
        // Camera answers may come from any thread, so they are launched on the main scope like the
        // other callbacks.
        app.glassesCamera.answered = { action, refusal ->
            main.launch { cameraAnswered(action, refusal) }
        }
        _hold = MutableStateFlow(GlassesHoldVideo())
        hold = _hold
        _photoToldAtMs = MutableStateFlow(null)
        photoToldAtMs = _photoToldAtMs
        _cameraFailed = MutableStateFlow(false)
        connectStamp = MeetConnectStamp()
        _calendarArrivals = MutableStateFlow(MeetCalendarArrivals())
        calendarArrivals = _calendarArrivals
        _calendarImport = MutableStateFlow(MeetCalendarImport())
        calendarImport = _calendarImport
        _calendarTold = MutableStateFlow(emptyList())
        calendarTold = _calendarTold
        _fitness = MutableStateFlow(MeetFitnessMoment())
        fitness = _fitness
        _peopleWays = MutableStateFlow(MeetPeopleWays())
        peopleWays = _peopleWays
    }
}

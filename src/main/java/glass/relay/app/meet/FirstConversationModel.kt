/*
 * Runs the phone side of a guided first conversation that walks the user through a sequence of
 * chapters together with a remote box. It keeps the conversation saved in the "relay" preferences
 * and publishes everything the screens draw as StateFlows. Inbound frames from MeetLink (board
 * events, talk state, chapter answers) are moved onto the main scope and handled by apply, talked
 * and chapterAnswered, which update the board and move the conversation; user taps arrive through
 * public methods such as proceed, goBack, decline and the per-chapter handlers, and replies go out
 * as meet.* frames through send and askChapter. Every conversation change passes through keep,
 * while opened and openChapter reset per-chapter state, and once begun, watchVoice polls voice and
 * reconnect every second and recomputes the foot every 250 ms. After construction, the BLE photo
 * client is read and replaced under photoLock, because glasses camera callbacks reach it too.
 */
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
import glass.relay.app.telemetry.Diag
import glass.relay.bridge.RelayCaptureService
import glass.relay.bridge.account.ReviewAccount
import glass.relay.bridge.accounts.Said
import glass.relay.bridge.conversation.ConversationLine
import glass.relay.bridge.diagnostics.AppAct
import glass.relay.bridge.diagnostics.AppEvent
import glass.relay.bridge.diagnostics.AppEvents
import glass.relay.bridge.diagnostics.AppJournal
import glass.relay.bridge.diagnostics.MeetControl
import glass.relay.bridge.glasses.GlassesModel
import glass.relay.bridge.meet.MeetAct
import glass.relay.bridge.meet.MeetFacts
import glass.relay.bridge.meet.MeetFinanceDoor
import glass.relay.bridge.meet.MeetJournal
import glass.relay.bridge.meet.MeetLanguage
import glass.relay.bridge.meet.MeetMode
import glass.relay.bridge.meet.MeetOutcome
import glass.relay.bridge.meet.MeetPermission
import glass.relay.bridge.meet.MeetPrepare
import glass.relay.bridge.meet.MeetStart
import glass.relay.bridge.meet.MeetVoiceRule
import glass.relay.bridge.meet.MeetWire
import glass.relay.bridge.onboarding.ComputerAnswer
import glass.relay.bridge.redeem.OwnerName
import glass.relay.bridge.voice.ConversationIdle
import glass.relay.bridge.voice.VoiceDoor
import glass.relay.bridge.wake.AgentName
import org.json.JSONObject
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import glass.relay.bridge.meet.GlassesLater
import glass.relay.bridge.meet.MeetTextReason
import glass.relay.bridge.onboarding.GlassesArrive
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first
import android.content.Context
import glass.relay.bridge.meet.BoxGivenName
import glass.relay.bridge.meet.CaptionSource
import glass.relay.bridge.meet.MeetCard
import glass.relay.bridge.meet.MeetReplay
import glass.relay.bridge.meet.MeetWait
import kotlinx.coroutines.withContext
import android.os.Build
import glass.relay.bridge.meet.MeetApps
import glass.relay.bridge.meet.MeetCalendar
import glass.relay.bridge.meet.MeetFinance
import glass.relay.bridge.meet.MeetFitness
import glass.relay.bridge.meet.foot
import glass.relay.bridge.meet.MeetKnowAsk
import glass.relay.bridge.meet.MeetPeople
import glass.relay.bridge.meet.MeetProgress
import glass.relay.bridge.meet.MeetWorkScreen
import glass.relay.bridge.onboarding.AppPermission
import glass.relay.bridge.onboarding.PermissionLedger
import glass.relay.bridge.onboarding.PermissionMoment
import glass.relay.bridge.onboarding.PermissionStatus
import glass.relay.bridge.onboarding.PromiseLine
import glass.relay.bridge.meet.KnowConfirm
import glass.relay.bridge.meet.MeetAction
import glass.relay.bridge.meet.MeetBackSettle
import glass.relay.bridge.meet.MeetEnd
import glass.relay.bridge.meet.MeetProof
import glass.relay.bridge.glasses.GlassesPhotoUpload
import glass.relay.bridge.glasses.ImportState
import glass.relay.bridge.people.MobileNumber
import glass.relay.bridge.people.MobileNumberOutcome
import java.time.ZoneId
import java.util.Locale
import android.graphics.BitmapFactory
import android.text.format.DateFormat
import glass.relay.bridge.day.CalendarWeek
import glass.relay.bridge.day.DayClock
import glass.relay.bridge.day.DayPhoto
import glass.relay.bridge.day.DaySession
import glass.relay.bridge.glasses.GlassesCameraRequest
import glass.relay.bridge.glasses.GlassesRefusal
import glass.relay.bridge.meet.MeetAlbumEntry
import glass.relay.bridge.meet.MeetVideoStep
import java.io.ByteArrayOutputStream
import android.media.MediaMetadataRetriever
import glass.relay.app.attach.AttachmentQueue
import glass.relay.bridge.CaptureBus
import glass.relay.bridge.attach.AttachmentRefusal
import glass.relay.bridge.meet.MeetCalendarCard
import glass.relay.bridge.meet.MeetCalendarUpload
import glass.relay.bridge.meet.MeetOffer
import glass.relay.bridge.meet.MeetOpportunity
import glass.relay.bridge.meet.MeetProposal
import java.io.File
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.asStateFlow
import glass.relay.bridge.meet.MeetAppsFacts
import glass.relay.bridge.meet.MeetFinanceCard
import glass.relay.bridge.meet.MeetFitnessAim
import glass.relay.bridge.meet.MeetFitnessCard
import glass.relay.bridge.meet.MeetNeed
import glass.relay.bridge.meet.MeetPeopleCard
import android.content.Intent
import android.net.Uri
import glass.relay.app.telemetry.Telemetry
import glass.relay.bridge.meet.MeetAgents

/**
 * Built only through of() in the companion; the constructor registers this model with the
 * application's call pause, glasses camera pictures and conversation link, and queues a first
 * prepare, so each instance changes shared application state as it is created.
 */
class FirstConversationModel private constructor(internal val app: RelayApplication) {
    // ——— conversation ———————————————————————————————————————————————
    private val prefs = RelayPrefs(app)

    /**
     * Mode 0 is the private mode; this file holds the keys read and written here, such as
     * meet.conversation, meet.computer, meet.prepared, meet.boxLacks, meet.glassesLater,
     * agent.name.fromBox and the onboarding.* values.
     */
    private val store: SharedPreferences = app.getSharedPreferences("relay", 0)

    /**
     * The SupervisorJob keeps one failing child from cancelling the loops and handlers running
     * beside it, and Dispatchers.Main means the link callbacks, timers and uploads all change
     * state on the main thread, one at a time.
     */
    internal val main = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Restored from the saved JSON on construction; when nothing has been saved, fromJson gets
     * null. After this line the value is written only in keep, which also saves it back under the
     * same key.
     */
    private val _conversation = MutableStateFlow(FirstConversation.fromJson(store.getString("meet.conversation", null)))
    val conversation: StateFlow<FirstConversation> get() = _conversation
    /**
     * The latest picture of what the box has reported (state, cards, proofs, needs, dones),
     * replaced as a whole by apply and by the few handlers that mark a chapter handled or
     * reopened.
     */
    private val _board = MutableStateFlow(MeetBoard())
    val board: StateFlow<MeetBoard> get() = _board
    private val _calls = MutableStateFlow(CallsMoment())
    val calls: StateFlow<CallsMoment> get() = _calls
    private val _email = MutableStateFlow(MeetEmail())
    val email: StateFlow<MeetEmail> get() = _email

  /** The glasses chapter's moment. */
  private val _glasses = MutableStateFlow(GlassesMoment())
    val glasses: StateFlow<GlassesMoment> get() = _glasses
    /**
     * The picture shown when a photo or video lands; it is set by importForMeeting and
     * bringPicture, cleared 1.2 s after a landing slides away, and cleared again when the glasses
     * chapter opens.
     */
    private val _landed = MutableStateFlow<Bitmap?>(null)
    val landed: StateFlow<Bitmap?> get() = _landed
    /**
     * Built only when the landed item is a video, from today's day session and the album;
     * openVideo and the glasses opening clear it unless a landing is still showing.
     */
    private val _glimpse = MutableStateFlow<DayGlimpse?>(null)
    val glimpse: StateFlow<DayGlimpse?> get() = _glimpse
    /**
     * Turns true when the landing slides away after its pause, and false again when a new item
     * lands or the video and glasses chapters start fresh.
     */
    private val _glimpseLanded = MutableStateFlow(false)
    val glimpseLanded: StateFlow<Boolean> get() = _glimpseLanded

  /** Tools the First Conversation was told arrived, by proposal id. */
  private val _appsTold = MutableStateFlow<List<String>>(emptyList())
    val appsTold: StateFlow<List<String>> get() = _appsTold

  /** Per-proposal connect proof. */
  private val _appsProofs = MutableStateFlow(MeetAppsProofs())
    val appsProofs: StateFlow<MeetAppsProofs> get() = _appsProofs

  /** Time Back's own progress. */
  private val _timeBack = MutableStateFlow(TimeBackMoment())
    val timeBack: StateFlow<TimeBackMoment> get() = _timeBack

    /** Plan vendors already reported to the box, so each one is told only once. */
    private val _plansTold = MutableStateFlow<Set<String>>(emptySet())
    val plansTold: StateFlow<Set<String>> get() = _plansTold
    /**
     * Holds the session id that startSession got back from the box; it stays null until a start
     * succeeds.
     */
    private val _startedSession = MutableStateFlow<String?>(null)
    val startedSession: StateFlow<String?> get() = _startedSession
    /**
     * Focus ids toggled by pickFocus; emptied by forget and each time PROGRESS opens, and read by
     * acceptProgress to build the accept action.
     */
    private val _progressPicked = MutableStateFlow<Set<String>>(emptySet())
    val progressPicked: StateFlow<Set<String>> get() = _progressPicked
    /**
     * Once true, pickFocus ignores further taps and a repeated accept only records the control; it
     * also counts as the PROGRESS chapter's work being done.
     */
    private val _progressAccepted = MutableStateFlow(false)
    val progressAccepted: StateFlow<Boolean> get() = _progressAccepted
    /**
     * MeetStopStep is changed on a copy and then published, so collectors of the flow receive a
     * new value rather than a mutated old one.
     */
    private val _stopStep = MutableStateFlow(MeetStopStep())
    val stopStep: StateFlow<MeetStopStep> get() = _stopStep
    /**
     * The first answer on the know card wins: while this is set, knowYes and knowFixOpen only
     * record the control and send nothing.
     */
    private val _knowTapped = MutableStateFlow<MeetPortrait.Answer?>(null)
    val knowTapped: StateFlow<MeetPortrait.Answer?> get() = _knowTapped
    private val _knowFixing = MutableStateFlow(false)
    val knowFixing: StateFlow<Boolean> get() = _knowFixing
    /**
     * A mutable rule kept privately; after each change a copy is published on _financeDoors, so
     * the UI never holds the instance that the rule keeps changing.
     */
    private val financeRule = MeetDoors()
    private val _financeDoors = MutableStateFlow(MeetDoors())
    val financeDoors: StateFlow<MeetDoors> get() = _financeDoors
    private val _financeAsk = MutableStateFlow<MeetFinanceAsk?>(null)
    val financeAsk: StateFlow<MeetFinanceAsk?> get() = _financeAsk
    /**
     * Tracks how many proofs each chapter had when it opened, so headline and the finance, fitness
     * and people proofs count only what arrived since; forget replaces it.
     */
    private var reveals = MeetReveal()
    /**
     * Counts proofs that reveals says have landed; the screen can watch the count rise without
     * reading the proofs themselves.
     */
    private val _revealLandings = MutableStateFlow(0)
    val revealLandings: StateFlow<Int> get() = _revealLandings

    // The foot's one forward Continue, lifted out so it only changes when its inputs do.
    private val _foot = MutableStateFlow<MeetFoot>(MeetFoot.Empty)
    val foot: StateFlow<MeetFoot> get() = _foot

    // Bumped each time the foot turns forward.
    private val _continueArrivals = MutableStateFlow(0)
    val continueArrivals: StateFlow<Int> get() = _continueArrivals
    private val _reconnect =
        MutableStateFlow<MeetReconnect.State>(MeetReconnect.State.None)
    val reconnect: StateFlow<MeetReconnect.State> get() = _reconnect
    /**
     * The name settled in the hello turn; begin clears it when the conversation was not already
     * open.
     */
    private val _helloName = MutableStateFlow<String?>(null)
    val helloName: StateFlow<String?> get() = _helloName

    // All set up: the foot stays empty.
    private val _allSet = MutableStateFlow(false)
    val allSet: StateFlow<Boolean> get() = _allSet
    /**
     * Raised by open when MeetStart can take no acts until consent is given; consented and
     * declinedConsent lower it.
     */
    private val _asksConsent = MutableStateFlow(false)
    val asksConsent: StateFlow<Boolean> get() = _asksConsent
    /**
     * True only while PromiseLine.around runs its block in askAtTheWorksEnd, that is, around the
     * notification ask.
     */
    private val _promisesToTell = MutableStateFlow(false)
    val promisesToTell: StateFlow<Boolean> get() = _promisesToTell

    // Raised when the notification prompt should show; lowered once it was asked.
    private val _asksNotifications = MutableStateFlow(false)
    val asksNotifications: StateFlow<Boolean> get() = _asksNotifications
    /**
     * Set from the voice_state field of each talk payload; null until the first payload arrives.
     */
    private val _voice = MutableStateFlow<VoiceAvailability?>(null)
    val voice: StateFlow<VoiceAvailability?> get() = _voice
    /**
     * The line id from which the box's answer is read in apply; it moves forward when the caption
     * handover takes, on Continue, on reopen and in anchor.
     */
    private val _stateAnchor = MutableStateFlow<String?>(null)
    val stateAnchor: StateFlow<String?> get() = _stateAnchor
    /**
     * The line id the current turn is counted from in heardLine; anchor and every chapter opening
     * reset it to the last conversation line.
     */
    private val _startAnchor = MutableStateFlow<String?>(null)
    val startAnchor: StateFlow<String?> get() = _startAnchor
    /**
     * Restored from meet.computer and written only in begin, which also saves or removes that key;
     * a review account begins with null here.
     */
    var computer: String? = store.getString("meet.computer", null)
        private set
    private val clock = MeetChapterClock()
    /**
     * Keys of needs already carried out by perform, so a need that arrives twice acts once;
     * nothing in this class empties the set.
     */
    private val needsDone = mutableSetOf<String>()
    /**
     * Replaced by begin when the conversation was not open; settle, touched and reopened track
     * whether the assistant's name was chosen in HELLO.
     */
    private var hello = MeetHelloName()
    /**
     * Recreated by opened with the chapter's open time and whether that chapter was opened before;
     * footNow asks it whether the network notice stands.
     */
    private var net = MeetNet(now())
    /**
     * Cleared by begin; opened checks it before adding, so a chapter opened a second time builds
     * its MeetNet as a reopening.
     */
    private val openedChapters = mutableSetOf<MeetChapter>()
    /**
     * The start time for per-chapter waits: footNow's openMs, the quiet re-ask and the know ask
     * all subtract it from now. opened and askAgain restart it.
     */
    private var chapterOpenedAtMs = now()
    private val _openedAt = MutableStateFlow(chapterOpenedAtMs)
    val openedAt: StateFlow<Long> get() = _openedAt
    /**
     * The chapter a back step would return to; keep and refreshFoot recompute it from the current
     * facts.
     */
    private val _previous = MutableStateFlow<MeetChapter?>(null)
    val previous: StateFlow<MeetChapter?> get() = _previous
    /**
     * Raised for two seconds after an accepted back tap, so the screen can hold off further back
     * controls.
     */
    private val _backBusy = MutableStateFlow(false)
    val backBusy: StateFlow<Boolean> get() = _backBusy
    private val backAsk = MeetBackAsk()
    /**
     * opened() resets it for each opening; chapterShown sends Shown only when drawn(chapter)
     * agrees.
     */
    private val shownBook = MeetShown()
    /**
     * felt(foot, chapter) tells refreshFoot when the Continue has newly turned forward; reopened
     * resets it for each chapter opening.
     */
    private val footCue = MeetFoot.Cue()
    /** Chapters the user declined while they were open. */
    private val declined = mutableSetOf<MeetChapter>()
    private val reconnectRule = MeetReconnect()

    // the voice closing under an open conversation may open it again; MeetVoiceReopen decides
    private val voiceReopen = MeetVoiceReopen()
    private val chapterTrace = MeetChapterTrace()
    /**
     * Snapshots of the open chapter's view; each event the recorder emits is passed to record, and
     * chapterStarted and chapterEnded flush it.
     */
    private val viewTrail = ViewTrailRecorder<MeetViewState> { record(it.event) }

    /**
     * For each chapter, the raw wire text of the last need that arrived for it; apply adds to it.
     */
    private val _needFrames: MutableStateFlow<Map<MeetChapter, String>>

    lateinit var needFrames: StateFlow<Map<MeetChapter, String>>
        private set

    /**
     * The raw wire text of the last State frame from the box, kept as received.
     */
    private val _stateFrame: MutableStateFlow<String?>

    lateinit var stateFrame: StateFlow<String?>
        private set

    private val handover: MeetCaptionHandover

    /**
     * The chapters the box has said it does not know, restored from meet.boxLacks; facts() passes
     * them on and askChapter leaves VIDEO out of the ask while the box lacks it.
     */
    private lateinit var boxFit: MeetBoxFit

    /**
     * Maps each meet.chapter request id to the chapter asked for; askChapter adds entries and
     * chapterAnswered removes them, so an answer with an unknown or already-used id is ignored.
     * The concurrent map allows a write from one thread while another reads.
     */
    private val chapterAsks: ConcurrentHashMap<String, MeetChapter>

    /**
     * Chapters whose start the box refused for some reason other than not knowing them; footNow
     * shows the start failure for these, and an accepted answer, askAgain or a new opening clears
     * the chapter.
     */
    private val _startRefused: MutableStateFlow<Set<MeetChapter>>

    lateinit var startRefused: StateFlow<Set<MeetChapter>>
        private set

    /**
     * The reach the last checkReconnect worked out; reconnectTapped replays it, because the tap
     * comes between polls.
     */
    private var lastReach = MeetReconnect.Reach(false, false)

    private lateinit var link: MeetLink

    /**
     * Kept in a field because SharedPreferences holds its listeners only weakly; a listener held
     * nowhere else could be collected and stop firing.
     */
    private val joined: SharedPreferences.OnSharedPreferenceChangeListener
    private val callMeeting: PhoneCallPause.Meeting
    private val mealMeeting: GlassesTapPictures.Meals

    /**
     * Set through inFront(on) and true from construction; the voice reopen and reconnect rules
     * read it to know whether the app is in front.
     */
    private var front = false

    // Guards the BLE photo client.
    private val photoLock: Any

    /**
     * Replaced with a fresh client in init and every time the glasses chapter opens; camera
     * states, voice asks, ticks and arrivals mutate it.
     */
    private var blePhoto = GlassesBLEPhoto()

    private val _photoPhase: MutableStateFlow<GlassesBLEPhoto.Phase>

    val photoPhase: StateFlow<GlassesBLEPhoto.Phase>

    private val glassesChapter: GlassesTapPictures.Chapter

    /**
     * The video hold state; glassesCamera updates it on the glasses and video chapters from
     * whether the camera reports recording video.
     */
    private val _hold: MutableStateFlow<GlassesHoldVideo>

    val hold: StateFlow<GlassesHoldVideo>

    /**
     * Reset to null each time the glasses chapter opens and passed to MeetVideoStep in
     * glassesCardFilms; it is internal, so it can be set from outside this class.
     */
    internal val _photoToldAtMs: MutableStateFlow<Long?>

    val photoToldAtMs: StateFlow<Long?>

    /**
     * Latched true by cameraAnswered when the video chapter's film request fails in a way that
     * ends the wait, and cleared by every chapter opening; footNow lets the Continue stand while
     * it is true.
     */
    private val _cameraFailed: MutableStateFlow<Boolean>

    /** Pending "tell me once it is connected": tools asked for, turns remembered until told. */
    private val connectStamp: MeetConnectStamp

    private val _calendarArrivals: MutableStateFlow<MeetCalendarArrivals>

    /** The meeting's calendar arrivals, paced in one by one. */
    val calendarArrivals: StateFlow<MeetCalendarArrivals>

    private val _calendarImport: MutableStateFlow<MeetCalendarImport>

    /** How the meeting's calendar picture upload is going. */
    val calendarImport: StateFlow<MeetCalendarImport>

    /**
     * Proposals already told to the calendar chapter, so calendarConnected sends each one once.
     */
    private val _calendarTold: MutableStateFlow<List<String>>

    val calendarTold: StateFlow<List<String>>

    private val _fitness: MutableStateFlow<MeetFitnessMoment>

    val fitness: StateFlow<MeetFitnessMoment>

    /**
     * The people chapter's offers and doors; people() changes a copy and publishes it, and
     * openPeople starts it empty.
     */
    private val _peopleWays: MutableStateFlow<MeetPeopleWays>

    val peopleWays: StateFlow<MeetPeopleWays>

    /**
     * Kotlin runs init blocks and property initializers in the order written, so these flows exist
     * before the later init block and the members after it are set up.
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
        boxFit = MeetBoxFit.of(store.getStringSet("meet.boxLacks", emptySet()))
        chapterAsks = ConcurrentHashMap()
        _startRefused = MutableStateFlow(emptySet())
        startRefused = _startRefused
        lastReach = MeetReconnect.Reach(false, false)

        // Each link callback launches onto the main scope, so inbound board events, talk payloads,
        // prepare triggers and chapter answers are handled on the main thread in the order they
        // are dispatched.
        link = MeetLink(
            { inbound, id -> main.launch { apply(inbound, id) } },
            { payload -> main.launch { talked(payload) } },
            { main.launch { prepare() } },
            { id, refusal -> main.launch { chapterAnswered(id, refusal) } },
        )

        // Reacts only when the meet computer preference changes.
        joined = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == "onboarding.meetComputer") main.launch { prepare() }
        }

        // Lets the call pause see whether the conversation is open and on CALLS, and sends what it
        // reports as events pinned to CALLS.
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
                main.launch { fitnessGlassesShot(atMs) }
            }

            override fun photo(data: ByteArray) {
                main.launch { fitnessGlassesPhoto(data) }
            }
        }

        // Applies the idle holds for the restored conversation at once, so a conversation saved as
        // open holds the idling before any new event arrives.
        holdQuiet(_conversation.value)
        app.calls.meeting = callMeeting
        app.glassesCamera.pictures.meals = mealMeeting
        app.conversation.link.add(link)
        // Replay the link's last talk state, if it kept one.
        app.conversation.link.lastTalkState?.payloadObject()?.let { payload ->
            main.launch { talked(payload) }
        }
        // From here on, a change to onboarding.meetComputer triggers prepare through the joined
        // listener.
        store.registerOnSharedPreferenceChangeListener(joined)
        // Launched rather than called, so the first prepare runs from the main scope's queue.
        main.launch { prepare() }

        front = true
        photoLock = Any()
        blePhoto = GlassesBLEPhoto()
        _photoPhase = MutableStateFlow(GlassesBLEPhoto.Phase.Waiting)
        photoPhase = _photoPhase
        // Lets the glasses camera ask whether the current chapter and glasses step take a photo
        // over BLE, pass camera states on, and hand voice photo requests to voicePhoto.
        glassesChapter = object : GlassesTapPictures.Chapter {
            override fun takes(): Boolean =
                GlassesBLEPhoto.chapterTakes(onScreen(), _glasses.value.step)

            override fun camera(camera: GlassesBLEPhoto.Camera) {
                glassesCamera(camera)
            }

            override fun voicePhoto(): Boolean = this@FirstConversationModel.voicePhoto()
        }
        app.glassesCamera.pictures.chapter = glassesChapter
        // The camera's answer to a request is moved onto the main scope before cameraAnswered
        // reads the conversation.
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

    companion object {
        // Whether HELLO still waits for a name; shared by every model instance.
        @Volatile
        private var helloAwaitsName: Boolean = false

        /**
         * Volatile, so a thread that finds a model here sees it fully built.
         */
        @Volatile
        private var shared: FirstConversationModel? = null

        /** One model per process. */
        fun of(context: Context): FirstConversationModel =
            shared ?: synchronized(this) {
                shared ?: FirstConversationModel(RelayApplication.from(context))
                    .also { shared = it }
            }
    }

    /**
     * Set when the conversation is opened from a setup tap and cleared in begin and
     * declinedConsent; while true, helloWaits reports that HELLO waits for a name.
     */
    private var meetTap = false

    /** The request held back while consent is asked for. */
    private var pending: MeetRequest? = null

    /**
     * Set when a conversation begins; from then on facts() reports the glasses as not seeing until
     * the board says the scan has landed.
     */
    private var scanAsked = false

    /**
     * The headline for [chapter], from what was revealed since the chapter's
     * proofs on [board], spoken with the chosen agent name.
     */
    fun headline(chapter: MeetChapter, board: MeetBoard): Said? =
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
        // A missing preference becomes an empty string after trimming, and MeetPrepare.sends
        // decides whether that name is sent at all.
        val trimmed =
            store
                .getString("onboarding.meetComputer", null)
                ?.trim()
                .orEmpty()
        val asked = store.getStringSet("meet.prepared", emptySet()).orEmpty()
        // MeetPrepare.sends weighs the trimmed name against the names already prepared and the
        // review flag; a name already in the set stops here.
        if (!MeetPrepare.sends(trimmed, asked, review)) return

        // When the link cannot send, the name is not recorded, so the next trigger (a preference
        // change or a new model) tries again.
        if (!link.send("meet.prepare", MeetWire.prepare(trimmed, ownerName = ownerName, language = language))) return

        // A new set is built with plus rather than adding to the one returned by getStringSet,
        // since the platform does not allow that returned set to be changed.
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
        fid: String?,
    ) {
        val at = now()
        journal(clock.start(chapter, mode, at))
        // The trail of the chapter that came before is dropped rather than flushed, so the new
        // chapter's trace starts without its snapshots.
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
        // Snapshots of another chapter, a closed conversation or the finish screen are dropped.
        if (state != null && now.isOpen && !_allSet.value && state.chapter == now.current) {
            viewTrail.saw(state)
        }
    }

    /** Records one control the person used. */
    fun controlled(
        control: MeetControl,
        fid: String?,
    ) {
        // The fid is the id of the frame that the tap sent, or null when nothing went out, so a
        // control can be matched with what it sent.
        record(control.event(fid))
    }

    /** Marks the first words spoken in the open chapter. */
    fun voiceSpokeInChapter() {
        val state = _conversation.value
        if (!state.isOpen) {
            return
        }
        // Nothing is marked when the conversation is open but no chapter is current.
        state.current?.let { chapterTrace.firstWords(it, now()) }
    }

    /**
     * Holds the conversation's idling while the first conversation is open,
     * and holds jobs while it is on WORK.
     */
    private fun holdQuiet(conversation: FirstConversation) {
        // Two separate holds: the meeting hold follows whether the conversation is open, and the
        // job hold is on only while it is open and on WORK.
        app.conversation.setConversationHold(ConversationIdle.Hold.MEETING, conversation.isOpen)
        app.conversation.setConversationHold(
            ConversationIdle.Hold.JOB,
            conversation.isOpen && conversation.current == MeetChapter.WORK,
        )
    }

    /** Resets the first conversation, its reveals and the picks made in it. */
    fun forget() {
        // keep saves the empty conversation and reports any chapters left out, just as it does for
        // any other change.
        keep(FirstConversation())
        reveals = MeetReveal()

        _progressPicked.value = emptySet()
        _progressAccepted.value = false
        _knowTapped.value = null
        _knowFixing.value = false
    }

    /**
     * The one place _conversation is written. takeLeftOut splits out the chapters the new value
     * left out; each is sent to the box as a meet.event, journaled and logged before the new value
     * is published, its idle holds applied, its JSON saved, the back target recomputed and the
     * hello wait updated.
     */
    private fun keep(value: FirstConversation) {
        val moved = value.takeLeftOut()
        val kept = moved.conversation
        val left = moved.result

        for (chapter in left) {
            send("meet.event", chapter.payload())
            journal(MeetJournal.leftOut(chapter, now()))
            Diag.state("RelayMeet", "${chapter.chapter.wire} left out, ${chapter.reason}")
        }

        _conversation.value = kept
        holdQuiet(kept)
        store
            .edit()
            .putString("meet.conversation", kept.toJson())
            .apply()
        _previous.value = kept.previous(facts())
        helloWaits()
    }

    /**
     * Whether HELLO waits for a name: after a setup tap, or while HELLO is
     * open and its name is not settled.
     */
    private fun helloWaits() {
        val conversation = _conversation.value
        // && binds tighter than ||, so this reads as meetTap, or else open and on HELLO and
        // unsettled; after a setup tap the name waits even before HELLO is current.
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
        // MeetHeard.turn keeps the lines after the start anchor; heard.show then decides what to
        // show from that turn, whether speech is going on and the time.
        val turn = MeetHeard.turn(lines, _startAnchor.value)
        return heard.show(turn, speaking, now())
    }

    /**
     * The id of the last line in the conversation, or null when there are none; every anchor is
     * set from it.
     */
    private fun lastLine(): String? = app.conversation.state.value.lines.lastOrNull()?.id

    /** The owner's name, from the name on the order kept at onboarding. */
    private val ownerName: String? get() = OwnerName.of(store.getString("onboarding.orderName", null))

    /** The meet language, from the device locales in order. */
    private val language: String?
        get() {
            // The device's locales are copied into a list in order, so MeetLanguage sees the
            // user's preference order.
            val list = app.resources.configuration.locales
            return MeetLanguage.of(List(list.size()) { list[it] })
        }

    /** Whether the signed-in account is a review account. */
    val review: Boolean get() = RelayApplication.account(app).session?.review ?: false

    /** What is known right now about the glasses, the computer and the phone. */
    fun facts(): MeetFacts {
        val computer = computer
        // An unknown computer counts as reachable.
        val answered =
            computer?.let { name ->
                app.yourAI.computers.value.computers
                    .firstOrNull { it.name.equals(name, ignoreCase = true) }
                    ?.reachable
            } ?: true
        // Several inputs are fixed here: no computer connectors, no touchpad reach, and finance
        // doors built with both flags false.
        return MeetFacts
            .of(
                glassesPaired = prefs.glassesName != null,
                model = GlassesModel.of(prefs.glassesName),
                computer = computer,
                computerConnectors = emptyList(),
                sessionComputers =
                    app.conversation.jobs.value
                        .sessions
                        .map { it.computer },
                review = review,
                // The glasses count as seeing unless a scan was asked and has not landed.
                scanReady = !(scanAsked && !_board.value.scanLanded),
                glassesConnected = app.glasses.status.value.connected,
                computerReachable = answered,
                touchpadReaches = false,
                boxLacks = boxFit.lacks,
                financeDoors = MeetFinanceDoor.onThisPhone(trading = false, plaid = false),
                startsVideo = app.glasses.camera.startsVideo,
            )
    }

    /** Opens the first conversation for [request]. */
    fun open(request: MeetRequest) {
        // Without a way to reach a computer the conversation is not begun.
        if (!MeetStart.mayBegin(app.boxes.pairing.canDial, review)) {
            // The launcher is closed as well, so nothing stays on screen for a conversation that
            // never started.
            Diag.state("RelayMeet", "first conversation not begun: this phone has no box (${request.origin})")
            FirstConversationLauncher.close()
            return
        }

        // A new opening takes the finish screen down, so the foot can work again.
        _allSet.value = false

        // A setup tap makes HELLO wait for a name right away, before MeetStart has decided
        // anything.
        if (request.origin == MeetOrigin.Setup || request.origin == MeetOrigin.SetUpRest) {
            meetTap = true
            helloWaits()
        }

        // The request's flag stands for the permission here; a request without the microphone
        // counts as denied.
        val microphone =
            if (request.microphone) MeetPermission.GRANTED else MeetPermission.DENIED
        // The starting mode comes from the last voice availability and the microphone;
        // start.reason explains a start in text and is passed on to begin or runAlone.
        val start = MeetVoiceRule.start(_voice.value, microphone)

        // Three origins leave here with their own path; only Setup and SetUpRest go on to a fresh
        // start, and the empty run keeps the when exhaustive.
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

        // resume is true only for SetUpRest, and begin passes it on to the journal's started
        // record.
        val onboarding =
            MeetStart(
                computer = beginning,
                names = AgentName.choices,
                mode = start.mode,
                resume = request.origin == MeetOrigin.SetUpRest,
                ownerName = ownerName,
                language = language,
                computerAnswer = ComputerAnswer.of(prefs.computerAnswer),
            )

        // A voice session counts as owning the turn when it was not opened by the wake word, and
        // as an open turn when it was; a missing microphone flag is Undetermined here rather than
        // Denied.
        val voiceState = app.conversation.voice.value
        val taken =
            onboarding.acts(
                glassesPaired = prefs.glassesName != null,
                door =
                    VoiceDoor.of(
                        voiceOwnsTurn = voiceState.session.active && !voiceState.byWake,
                        consent = prefs.consentGiven,
                        microphone =
                            if (request.microphone) VoiceDoor.Microphone.Granted else VoiceDoor.Microphone.Undetermined,
                        turnOpen =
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

        // Acts run in the order MeetStart returned them, so a Send or OpenVoice listed before
        // BeginConversation happens before the conversation is kept as started.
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
                    // Listening is switched on in the preferences first, then the capture service
                    // is started for the wake word.
                    prefs.wakeWordOn = true
                    RelayCaptureService.startWake(app)
                }

                MeetAct.OpenVoice -> {
                    app.conversation.openVoice()
                    // voiceAsked records nothing while the conversation is not yet open, and
                    // begin's anchor clears any stamp.
                    voiceAsked()
                }

                MeetAct.RecordMet -> prefs.hasMetAgent = true

                MeetAct.BeginConversation -> begin(beginning, start.mode, start.reason, onboarding.resume)
            }
        }
    }

    /**
     * When the voice was last asked for; null when no ask is pending. MeetVoiceRule and
     * MeetReconnect use it to time how long the voice has taken to open.
     */
    private var voiceAskedAtMs: Long? = null

    /**
     * Set once any active session is seen after the ask, so the rules can tell a voice that never
     * opened from one that opened and then closed.
     */
    private var voiceOpenedSinceAsk = false

    /**
     * The one-second voice and reconnect loop; watchVoice starts it only when none is active.
     */
    private var watch: Job? = null

    /**
     * The 250 ms foot loop; it ends when the conversation closes or the finish screen shows.
     */
    private var footTicker: Job? = null

    fun consented() {
        // Consent is saved and the wake word told before the held request is replayed.
        prefs.consentGiven = true
        app.wakeWord.consentChanged(true)
        _asksConsent.value = false
        // pending is cleared before open runs, so if open needs consent again it holds the request
        // anew.
        pending?.let { pending = null; open(it) }
    }

    fun declinedConsent() {
        meetTap = false
        helloWaits()
        _asksConsent.value = false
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
        if (computer != null) editor.putString("meet.computer", computer) else editor.remove("meet.computer")
        editor.apply()

        anchor()
        // The hello name state survives when the conversation was already open, so a name settled
        // there is not lost.
        if (!_conversation.value.isOpen) { hello = MeetHelloName(); _helloName.value = null }
        scanAsked = true
        reconnectRule.chapterOpened()
        _reconnect.value = MeetReconnect.State.None
        openedChapters.clear()

        // start builds the chapter plan from the current facts, mode and text reason; keep then
        // reports any chapters it left out.
        val started = _conversation.value.start(facts(), mode, textReason, true)
        keep(started)
        journal(MeetJournal.started(started.mode, resume, atMs = now()))
        started.current?.let { current ->
            opened(current)
            chapterStarted(current, started.mode, fid = null)
        }
        watchVoice()
    }

    private fun runAlone(chapter: MeetChapter, mode: MeetMode, textReason: MeetTextReason?) {
        // A null result means the chapter cannot run alone, so the launcher closes and nothing is
        // kept.
        val advanced = _conversation.value.runAlone(chapter, mode, textReason)
        if (advanced.result == null) return FirstConversationLauncher.close()

        anchor()
        keep(advanced.conversation)
        // remember that the glasses-later answer has been spent
        if (GlassesLater.spendsAnswer(chapter, started = true)) {
            store.edit().putBoolean("meet.glassesLater", true).apply()
        }
        journal(MeetJournal.started(advanced.conversation.mode, resume = false, alone = chapter, atMs = now()))
        openChapter(chapter)
        watchVoice()
    }

    // after pairing: start the glasses and, once they connect, open the
    // glasses-later chapter if the rule allows it
    private var arriving: Job? = null

    /**
     * Any earlier wait is cancelled, so only the latest pairing acts. The glasses are started and
     * then given 60 s to report connected; on timeout the coroutine ends with nothing opened.
     */
    fun pairSaved() {
        arriving?.cancel()
        arriving = main.launch {
            app.glasses.start()
            app.wakeWord.talkOnThisPhoneChanged()
            val appeared = withTimeoutOrNull(60_000) { app.glasses.status.first { it.connected } } ?: return@launch
            val state = _conversation.value
            val begins = GlassesArrive.startsChapter(
                met = prefs.hasMetAgent,
                conversationStarted = state.started,
                conversationOpen = state.isOpen,
                glassesChapterRan = state.outcomes[MeetChapter.GLASSES] != null,
                answered = store.getBoolean("meet.glassesLater", false),
                somethingOnScreen = FirstConversationLauncher.request.value != null,
            )
            // The glasses-later request says microphone = true, so it is made only when
            // RECORD_AUDIO is really granted.
            val microphoneGranted = ContextCompat.checkSelfPermission(app, "android.permission.RECORD_AUDIO") ==
                PackageManager.PERMISSION_GRANTED
            if (begins && microphoneGranted) {
                FirstConversationLauncher.open(
                    MeetRequest(
                        origin = MeetOrigin.GlassesLater,
                        microphone = true,
                        // fall back to the computer captured during onboarding
                        computer = computer ?: store.getString("onboarding.meetComputer", null),
                    ),
                )
            }
        }
    }

    /**
     * resume picks the chapter to go on with; with none, the launcher closes and nothing is kept.
     */
    private fun resume() {
        val resumed = _conversation.value.resume(facts())
        val chapter = resumed.result ?: return FirstConversationLauncher.close()
        anchor()
        keep(resumed.conversation); openChapter(chapter); watchVoice()
    }

    // the conversation comes back after a relaunch: pick up on its current chapter
    private var relaunchSendsChapter = false

    /**
     * Reopens the current chapter on the phone after the app is launched again; without a current
     * chapter the launcher closes.
     */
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

    /**
     * Answers once per model: the first call keeps the moved conversation when launched() says it
     * moved, and any later call returns false. When the conversation was closed, relaunched sends
     * the chapter ask again.
     */
    fun launchCovers(): Boolean {
        if (launchAsked) return false
        launchAsked = true
        val state = _conversation.value
        val moved = state.launched()
        if (!moved.result) return false
        relaunchSendsChapter = !state.isOpen
        keep(moved.conversation)
        Diag.state("RelayMeet", "launched with the conversation unfinished; reopened on ${moved.conversation.current?.wire}")
        return true
    }

    // anchors restart from the last line, and any pending voice ask is forgotten
    private fun anchor() { _startAnchor.value = lastLine(); _stateAnchor.value = _startAnchor.value; voiceAskedAtMs = null; voiceOpenedSinceAsk = false }

    // notes when the voice was asked for, so the switch rules can time it
    fun voiceAsked() {
        if (!_conversation.value.isOpen) return
        voiceAskedAtMs = now()
        voiceOpenedSinceAsk = false
    }

    // ---- voice coming and going propagates to the conversation ----

    private fun watchVoice() {
        if (watch?.isActive != true) watch = main.launch {
            while (_conversation.value.isOpen) {
                checkVoice(); checkReconnect(); delay(1_000)
            }
        }
        if (footTicker?.isActive != true) footTicker = main.launch {
            // the foot is refreshed on a timer while the conversation is open
            while (_conversation.value.isOpen && !_allSet.value) { refreshFoot(); delay(250) }
            // Reached when the loop ends, so a closed conversation or the finish screen leaves no
            // Continue behind.
            _foot.value = MeetFoot.Empty
        }
    }

    /**
     * Checked on every call rather than cached, so a permission granted or revoked
     * mid-conversation is seen at the next poll.
     */
    private fun microphone() =
        if (ContextCompat.checkSelfPermission(app, "android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED) {
            MeetPermission.GRANTED
        } else {
            MeetPermission.DENIED
        }

    private fun checkVoice() {
        val session = app.conversation.voice.value.session
        // Any active session seen after an ask counts; MeetVoiceRule uses it to tell a voice that
        // never opened from one that closed.
        if (session.active) voiceOpenedSinceAsk = true

        // back from the double tap: once the voice is active again the stop step moves on
        if (_conversation.value.isOpen && _conversation.value.current == MeetChapter.STOP) {
            // The step is changed on a copy and published only when it differs, so collectors see
            // a change only when movesOn changed something.
            val moved = _stopStep.value.copy()
            val movesOn = moved.movesOn(session.active)
            if (moved != _stopStep.value) {
                _stopStep.value = moved
            }
            if (movesOn) {
                Diag.state("RelayMeet", "the voice is back after the double tap; the stop step moves on")
                meetStep("stop_woke")
                // tapped = false, so no Proceed control is recorded for a move the voice made.
                proceed(tapped = false)
            }
        }

        // the whole decision is taken under one read of the conversation
        val mode = _conversation.value
        val move = MeetVoiceRule.next(
            mode.mode, mode.textReason, MeetVoiceRule.Watch(
                availability = _voice.value,
                turnOpen = session.active,
                askedAtMs = voiceAskedAtMs,
                openedSinceAsk = voiceOpenedSinceAsk,
                faulted = session.fault != null,
                microphone = microphone(),
                nowMs = now(),
            ),
        )
        // With no switch to make, the voice is checked for having closed under the conversation;
        // otherwise the mode change is kept, sent to the box and journaled.
        when (move) {
            null -> reopenVoiceIfClosed()
            is MeetVoiceRule.Switch.ToText -> {
                keep(mode.switchMode(MeetMode.TEXT, move.reason).conversation)
                send("meet.mode", MeetWire.mode(MeetMode.TEXT))
                journal(MeetJournal.switched(MeetMode.TEXT, move.reason, now()))
            }
            is MeetVoiceRule.Switch.ToVoice -> {
                keep(mode.switchMode(MeetMode.VOICE).conversation)
                // Switching to voice clears the ask stamp, and openedSinceAsk starts from whether
                // a session is already live, so the timers do not count against a voice that is
                // already open.
                voiceAskedAtMs = null
                voiceOpenedSinceAsk = session.active
                send("meet.mode", MeetWire.mode(MeetMode.VOICE))
                journal(MeetJournal.switched(MeetMode.VOICE, null, now()))
                if (move.opens) { app.conversation.openVoice(); voiceAsked() }
            }
        }
    }

    private fun reopenVoiceIfClosed() {
        val mode = _conversation.value
        val session = app.conversation.voice.value.session
        // A session still opening does not count as an open turn; it is passed on separately as
        // opening.
        val watch = MeetVoiceReopen.Watch(
            mode = mode.mode,
            conversationOpen = mode.isOpen && !_allSet.value,
            turnOpen = session.active && !session.opening,
            opening = session.opening,
            openedSinceAsk = voiceOpenedSinceAsk,
            faulted = session.fault != null,
            availability = _voice.value,
            inFront = inFront(),
            audioTaken = audioTaken(),
            chapter = mode.current,
            closedOnPurpose = endedOnPurpose(),
            nowMs = now(),
        )
        // MeetVoiceReopen decides from all of these whether to open the voice again; most polls
        // stop here.
        if (!voiceReopen.next(watch)) return

        Diag.state("RelayMeet", "the voice closed under the conversation, opening it again")
        meetStep("voice_reopened")
        app.conversation.openVoice(); voiceAsked()
    }

    // a voice turn that ended on purpose opens the voice again for the next step
    private fun reopenVoiceForTheNextStep() {
        val mode = _conversation.value
        val session = app.conversation.voice.value.session
        // Every condition must hold: open, in voice mode, no active session, and a last turn that
        // ended on purpose. proceed and chooseName call this once their step is taken.
        if (!mode.isOpen || mode.mode != MeetMode.VOICE || session.active || !endedOnPurpose()) return
        Diag.state("RelayMeet", "the voice opens again for the next step")
        app.conversation.openVoice(); voiceAsked()
    }

    /**
     * False when no turn has ended yet.
     */
    private fun endedOnPurpose() = app.conversation.voice.value.lastEnd?.endsOnPurpose == true

    /**
     * True while a phone call holds the audio.
     */
    private fun audioTaken() = app.calls.paused

    // ---- the session dropping out of reach ----

    private fun checkReconnect() {
        val mode = _conversation.value
        val session = app.conversation.voice.value.session
        val voice = MeetReconnect.Watch(
            conversationOpen = mode.isOpen && !_allSet.value,
            chapter = mode.current,
            mode = mode.mode,
            textReason = mode.textReason,
            turnOpen = session.active &&
                !session.opening,
            opening = session.opening,
            askedAtMs = voiceAskedAtMs,
            openedSinceAsk = voiceOpenedSinceAsk,
            faulted = session.fault != null,
            nobodyHears = !prefs.talkOnThisPhone && app.conversation.nobodyHears,
            availability = _voice.value,
            microphone = microphone(),
            closedOnPurpose = endedOnPurpose(),
            glassesPaired = prefs.glassesName != null,
            glassesConnected = app.glasses.status.value.connected,
            phoneMicrophone = prefs.talkOnThisPhone,
            inFront = inFront(),
            audioTaken = audioTaken(),
            nowMs = now(),
        )
        val step = reconnectRule.next(voice)
        // The state is published and an offer logged only when it changes, so a standing offer is
        // not journaled on every poll.
        if (_reconnect.value != step.state) {
            // an offer is recorded as a meet step
            (step.state as? MeetReconnect.State.Offer)?.let {
                meetStep("reconnect_offered", it.cause.wire)
                Diag.state("RelayMeet", "${it.cause.wire} out of reach; Reconnect stands")
            }
            _reconnect.value = step.state
        }
        // Kept after every poll so a Reconnect tap can act on the latest reach without asking the
        // rule again.
        lastReach = MeetReconnect.reach(voice)

        // the rule may ask for one reconnect on its own
        step.auto?.let { again ->
            again.cause?.let { meetStep("reconnect_auto", it.wire) }
            Diag.state("RelayMeet", "${again.cause?.wire} out of reach; reconnecting once by itself")
            reconnectNow(again)
        }
    }

    fun reconnectTapped() {
        // A tap with no standing cause does nothing; otherwise the rule is told of the tap and the
        // state turns to Reconnecting for that cause.
        val stands = _reconnect.value.cause ?: return
        reconnectRule.tapped(now())
        _reconnect.value = MeetReconnect.State.Reconnecting(stands)
        meetStep("reconnect_tapped", stands.wire)
        reconnectNow(lastReach)
    }

    /**
     * Restarts the glasses when the plan reaches them; for the voice, a live session is ended
     * before a new one opens, and the ask stamp is set again.
     */
    private fun reconnectNow(plan: MeetReconnect.Reach) {
        if (plan.glasses) app.glasses.start()
        if (plan.voice) {
            val voice = app.conversation.voice.value
            // don't stack a second channel on a live one
            if (voice.session.active) app.conversation.endVoice()
            app.conversation.openVoice(); voiceAsked()
        }
    }

    fun inFront(on: Boolean) {
        front = on
    }

    private fun inFront(): Boolean = front

    /**
     * One quiet re-ask per chapter opening; opened resets it.
     */
    private var quietAsked = false

    @Volatile
    private var lastVoiceState: String? = null

    /** The chapter last reopened by going back, and when. */
    private var replay: MeetReplay? = null

    /**
     * Handles the box's talk payload: voice_state sets the voice availability, and a name field
     * may be adopted as the assistant's name.
     */
    internal fun talked(payload: JSONObject) {
        val said = payload.opt("voice_state") as? String
        lastVoiceState = said
        // The availability is published at once with the credit value on hand; the out-of-credit
        // case below refreshes it.
        _voice.value = VoiceAvailability.of(said, app.creditsSpent)
        // Out of credit: read the spent credit again off the main thread, and only
        // apply it if no newer voice state has arrived in the meantime.
        if (said == VoiceAvailability.NO_CREDIT.wire) {
            main.launch {
                val spent = withContext(Dispatchers.IO) { app.creditsSpent }
                // For example, NO_CREDIT arrives and its IO read starts; if a different
                // voice_state arrives before the read returns, lastVoiceState differs and the
                // stale reading is dropped.
                if (lastVoiceState == said) {
                    _voice.value = VoiceAvailability.of(said, spent)
                }
            }
        }
        // The name the box gives rides in the same payload; an echo of our own name is not adopted.
        val wirePresent = payload.opt("name")
        // BoxGivenName.of returns null when there is nothing to do; otherwise the name seen is
        // stored as the last seen box name, whether or not it is adopted.
        BoxGivenName.of(
            boxName = wirePresent as? String,
            lastSeen = store.getString("agent.name.fromBox", null),
            stored = prefs.agentName,
            glassesPaired = prefs.glassesName != null,
            toldRecently = app.conversation.wakeNamesToldRecently(),
        )?.let { g ->
            store.edit().putString("agent.name.fromBox", g.seen).apply()
            if (!g.echo) {
                // In the hello, a name said by voice may settle the hello turn before the name is
                // adopted.
                if (_conversation.value.isOpen && _conversation.value.current == MeetChapter.HELLO) {
                    MeetHelloName.saidByVoice(g, prefs.agentName)?.let { settleName(it, MeetHelloName.By.VOICE) }
                }
                // With no name to adopt, talked returns here; the source, chosen flag and name are
                // saved only for a real name.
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

    /**
     * Every inbound board frame comes here on the main scope, with its raw wire text.
     */
    internal fun apply(event: MeetBoard.Inbound, wireText: String) {
        val value = _conversation.value
        // A late WORK report is folded into the board by takeLateWork and handled no further.
        _board.value.takeLateWork(event, value.current, value.outcomes[MeetChapter.WORK] != null)?.let {
            _board.value = it
            return
        }
        // A chapter the box reports as ended again after it was reopened stays open.
        replay?.let { week ->
            if (week.keepsOff(event, now())) {
                val done = (event as MeetBoard.Inbound.Done).done
                Diag.state("RelayMeet", "${done.chapter.wire} ${done.outcome.wire}" +
                    " again, the box's replay of a reopened chapter; kept open")
                return
            }
        }
        // The board takes the event before any branch below reads it, so proof counts and card
        // lookups see the new item.
        _board.value = _board.value.apply(event)
        when (event) {
            is MeetBoard.Inbound.State -> {
                _stateFrame.value = wireText
                val fresh = app.conversation.state.value.lines
                // The box's answer is read from the state anchor onward; when the handover takes
                // the state, the anchor moves to the last line so the next answer starts after it.
                val heard = CaptionSource.answer(fresh, _stateAnchor.value)
                if (handover.takes(event.state, heard)) _stateAnchor.value = lastLine()
                // When the screen is still on HELLO but the box is further on, that handling wins
                // and the box-chapter follow below is skipped.
                if (resumeWhereTheBoxIs()) return
                // The screen follows the chapter the box walked to; the one it left counts as skipped.
                event.state.chapter?.let { chapter ->
                    _conversation.value.followVoice(chapter, facts(), achieved()).let { move ->
                        if (move.result !is FirstConversation.Move.Stay) {
                            // The chapter being left is ended as SKIPPED, and follow runs with
                            // opensOnBox false because the box is already on the new chapter, so
                            // no meet.chapter ask goes out.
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
                    // A calendar card is paced into the arrivals; any other card only updates the
                    // board.
                    receiveCalendar(card.card)
                    return
                }
                else -> Unit
            }
            is MeetBoard.Inbound.Proof -> {
                // The count passed is the chapter's proof list after this proof was added.
                if (reveals.lands(
                        event.proof.chapter,
                        _board.value.proofItems[event.proof.chapter].orEmpty().size,
                    )) {
                    _revealLandings.value += 1
                }
            // Each chapter that tracks per-proposal proof updates its own moment, so the proof
            // reaches both the board and the chapter's state.
            if (event.proof.chapter == MeetChapter.CALLS) _calls.value = _calls.value.proven(event.proof.proposal)

                if (event.proof.chapter == MeetChapter.APPS) {
                    _appsProofs.value = _appsProofs.value.place(event.proof)
                }

                if (event.proof.chapter == MeetChapter.TIMEBACK) {
                    _timeBack.value = _timeBack.value.place(event.proof)
                }

                // A proof in the hello may settle the agent's name while it is still open.
                if (event.proof.chapter == MeetChapter.HELLO && !hello.settled) {
                    // A hello proof can settle the name while HELLO is unsettled; once settled,
                    // the handler returns.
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
                // The need is recorded in Time Back's moment and then carried out; a finance need
                // may also open a door.
                perform(event.need)
                if (event.need.chapter == MeetChapter.FINANCE) financeAsked(event.need)
            }
            is MeetBoard.Inbound.Done -> {
                val result = event.done
                // A HELLO done with an unsettled name takes the name the box gave before the
                // chapter ends.
                if (result.chapter == MeetChapter.HELLO && result.outcome == MeetOutcome.DONE && !hello.settled) {
                    MeetHelloName.doneByBox(store.getString("agent.name.fromBox", null), prefs.agentName)
                        ?.let { settleName(it, MeetHelloName.By.BOX) }
                }
                boxEnded(result.chapter, result.outcome, result.reason)
                // Called after the end is kept, so a HELLO still on screen can jump to where the
                // box holds the meeting.
                resumeWhereTheBoxIs()
            }
        }
    }

    // When the screen is still on the hello but the box holds the meeting on a later
    // chapter, the hello is ended and the screen goes on from the box's chapter.
    private fun resumeWhereTheBoxIs(): Boolean {
        // Acts only when the board has a state chapter, the screen is on HELLO, and resumeHeld
        // returns an Open move; otherwise it returns false and changes nothing.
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
        // HELLO ends with the outcome the move recorded for it, or DONE when none was recorded.
        chapterEnded(MeetChapter.HELLO, moved.conversation.outcomes[MeetChapter.HELLO] ?: MeetOutcome.DONE)
        keep(moved.conversation)
        // opensOnBox is false: the box already holds that chapter, so no new ask is sent.
        follow(moved.result, false)
        return true
    }

    private fun askChapter(chapter: MeetChapter): String? {
        val value = _conversation.value
        // The video part is asked for only when the conversation is not running a chapter alone
        // and the box has not said it lacks VIDEO.
        val body = MeetWire.chapter(
            chapter,
            facts(),
            knownNumber,
            value.alone == null && !boxFit.lacks.contains(MeetChapter.VIDEO),
            accountEmail(),
        )
        val id = link.ask("meet.chapter", body)
        if (id == null) {
            Diag.i("RelayMeet", "meet.chapter not sent: no link")
            return null
        }
        // The id is remembered so chapterAnswered can match the box's answer to this chapter.
        chapterAsks[id] = chapter
        return id
    }

    /**
     * Called on every foot refresh; quietAsked limits it to one re-ask per opening, and MeetWait
     * decides from the card being there, the time since opening and whether the box spoke.
     */
    private fun askAgainQuietly() {
        val current = _conversation.value.current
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

    /**
     * A tap for a chapter that is no longer current only records the control. Otherwise the
     * refusal and steps are cleared and the open time restarts, so the wait timers count from the
     * new ask.
     */
    fun askAgain(chapter: MeetChapter) {
        if (_conversation.value.current != chapter) {
            controlled(MeetControl.AskAgain, null)
            return
        }
        _startRefused.value = _startRefused.value - chapter
        _board.value = _board.value.clearSteps(chapter)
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

    /**
     * An id not in chapterAsks, such as a second answer to the same ask, is ignored.
     */
    internal fun chapterAnswered(id: String, refusal: String?) {
        val chapter = chapterAsks.remove(id) ?: return
        if (refusal == null) {
            // An accepted ask shows the box knows the chapter, so it is dropped from the saved
            // lacks and any start refusal is cleared.
            boxFit.forget(chapter)?.let { saveBoxFit(it) }
            _startRefused.value = _startRefused.value - chapter
            return
        }
        // A refusal is acted on only while that chapter is still current; one for a chapter
        // already left changes nothing.
        if (_conversation.value.current == chapter) {
            when (MeetBoxFit.refusal(refusal)) {
                MeetBoxFit.Refusal.UNKNOWN_CHAPTER -> {
                    Diag.state("RelayMeet", "the box does not know ${chapter.wire}; planned out")
                    boxFit.learn(chapter)?.let { saveBoxFit(it) }
                    journal(MeetJournal.boxLacks(chapter, now()))
                    // Ending it as skipped lets the conversation move past a chapter the box
                    // cannot run, and learn saves the chapter so later asks leave it out.
                    boxEnded(chapter, MeetOutcome.SKIPPED, "box_lacks")
                }
                MeetBoxFit.Refusal.OTHER -> {
                    Diag.state("RelayMeet", "the box refused ${chapter.wire}")
                    journal(MeetJournal.startRefused(chapter, now()))
                    // Any other refusal leaves the chapter open; the foot shows the start failure
                    // until an ask is accepted or askAgain is tapped.
                    _startRefused.value = _startRefused.value + chapter
                }
            }
        }
    }

    private fun saveBoxFit(next: MeetBoxFit) {
        boxFit = next
        // Saved under meet.boxLacks, the key read back when the model is built.
        store.edit().putStringSet("meet.boxLacks", next.kept()).apply()
    }

    private fun boxEnded(chapter: MeetChapter, outcome: MeetOutcome, reason: String? = null) {
        val value = _conversation.value
        val moved = value.boxEnded(chapter, outcome, facts())
        // The chapter's clock and trace end only when this move is the one that first records an
        // outcome for it, so a repeated end does not close them twice.
        if (moved.conversation.outcomes[chapter] != null && value.outcomes[chapter] == null) {
            chapterEnded(chapter, outcome)
        }
        if (chapter == value.current && outcome == MeetOutcome.SKIPPED) {
            // A "preflight:" prefix is stripped for the journal, so "preflight:box_silent" is
            // journaled as "box_silent".
            journal(MeetJournal.boxLeftOut(chapter, reason?.replace("preflight:", ""), now()))
        }
        keep(moved.conversation)
        follow(moved.result)
        // The notification ask follows only a WORK done while the screen was on WORK.
        if (chapter == MeetChapter.WORK && outcome == MeetOutcome.DONE && value.current == MeetChapter.WORK) {
            main.launch { askAtTheWorksEnd() }
        }
    }

    // Once the work ends, waits up to 20 seconds for a moment to ask for notifications, then asks.
    private suspend fun askAtTheWorksEnd() {
        // The notification permission is asked for at runtime only from API 33 on, so older
        // devices skip the whole ask.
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
        // The decision is taken again every 500 ms while it says Wait, for at most 40 checks (20
        // s), stopping early when the conversation closes.
        while (decision == PermissionMoment.Decision.Wait && waitedMs < 20_000L && _conversation.value.isOpen) {
            delay(500L)
            waitedMs += 500
            decision = decide()
        }
        // After the wait, only an Ask decision in an open conversation raises the prompt.
        if (decision != PermissionMoment.Decision.Ask || !_conversation.value.isOpen) return
        PromiseLine.around({ telling: Boolean -> _promisesToTell.value = telling }) {
            delay(900L)
            // The permission is recorded as asked before the prompt flag goes up, so the ledger
            // counts this ask.
            prefs.permissionsAsked = prefs.permissionsAsked + permission.raw
            _asksNotifications.value = true
            delay(400L)
        }
    }

    fun notificationsAsked() {
        // Lowers the prompt flag once the screen has shown the system prompt.
        _asksNotifications.value = false
    }

    fun achieved(): Boolean {
        val current = _conversation.value.current ?: return false
        // False with no current chapter; a chapter the user declined stands done even when its
        // work is not finished.
        return MeetFoot.standsDone(worked(), current in declined)
    }

    fun worked(): Boolean {
        val current = _conversation.value.current ?: return false
        val board = _board.value
        // Each chapter has its own rule: a name settled, a video landed, the stop reached, a
        // picked progress accepted, a call made, or the box reporting the work done.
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

    /**
     * Builds the foot for this moment from the current chapter and everything that can hold or
     * free its Continue; empty with the finish screen up or no chapter.
     */
    private fun footNow(nowMs: Long): MeetFoot {
        val current = _conversation.value.current
        if (_allSet.value || current == null) return MeetFoot.Empty
        val glasses = _glasses.value
        // On the glasses and video chapters an import in progress holds the foot.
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
            openMs = nowMs - chapterOpenedAtMs,
            holds = importing,
            unreachable = reconnectRule.glassesGaveUp,
            computerless = MeetWorkScreen.computerless(computer),
            netStands = netShows,
            startFailed = current in _startRefused.value,
            declinable = current == MeetChapter.PROGRESS &&
                MeetProgress.declinable(_board.value, _progressAccepted.value),
            cameraFailed = _cameraFailed.value,
            knowAsks = current == MeetChapter.KNOW && MeetKnowAsk.holdsContinue(
                _board.value.cards[MeetChapter.KNOW],
                _board.value.dones[MeetChapter.KNOW],
                nowMs - chapterOpenedAtMs,
            ),
        )
    }

    /**
     * Runs every 250 ms from the foot loop and after taps that change what the foot shows; it also
     * runs the quiet re-ask and refreshes the back target.
     */
    private fun refreshFoot() {
        askAgainQuietly()
        val previous = _conversation.value.previous(facts())
        if (previous != _previous.value) _previous.value = previous
        val foot = footNow(now())
        if (foot != _foot.value) _foot.value = foot
        val current = _conversation.value.current
        // felt is true once when the Continue turns forward, and each time adds one to
        // continueArrivals.
        if (footCue.felt(foot, current) && current != null) {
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

    fun proceed(tapped: Boolean = true) {
        val conversation = _conversation.value
        val current = conversation.current
        // Nothing moves unless the foot offers the Continue right now; otherwise only the tap is
        // recorded.
        if (current != null && footNow(now()).proceeds) {
            val ended = _board.value.ended(current)
            val achieved = achieved()
            // PROGRESS, CALENDAR, FINANCE, FITNESS and PEOPLE work out their own outcome; every
            // other chapter takes one from whether the box ended it and whether its work was done.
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
            app.conversation.cutForMovingOn()
            _stateAnchor.value = lastLine()
            // When the box had not ended the chapter, it is told the chapter was skipped, and that
            // frame's id goes with the control.
            val fid = if (ended == null) send("meet.event", MeetWire.event(current, MeetEvent.Skipped)) else null
            if (tapped) controlled(MeetControl.Proceed, fid)
            chapterEnded(current, outcome)
            meetStep("continue", outcome.wire)
            reopenVoiceForTheNextStep()
            // The conversation moves on with the outcome and the chapter the box is on, then keep
            // saves it and follow opens the next chapter or ends.
            val moved = conversation.continueOn(facts(), outcome, _board.value.state?.chapter)
            keep(moved.conversation)
            follow(moved.result)
            return
        }
        if (tapped) controlled(MeetControl.Proceed, null)
    }

    fun touchpadStopped() {
        val conversation = _conversation.value
        // Ignored while the conversation is closed or the finish screen shows.
        if (!conversation.isOpen || _allSet.value) return
        if (conversation.current != MeetChapter.STOP) {
            Diag.state(
                "RelayMeet",
                "the double tap stopped the voice on ${conversation.current?.wire ?: "no chapter"}; " +
                    "it stays quiet until it is called",
            )
            return
        }
        val step = _stopStep.value.copy()
        // stopped decides from the time whether this press counts; only then is Stopped sent and
        // the foot refreshed.
        if (step.stopped(now())) {
            _stopStep.value = step
            event(MeetEvent.Stopped, MeetChapter.STOP)
            meetStep("stop_pressed")
            refreshFoot()
        }
    }

    fun chapterShown(chapter: MeetChapter) {
        val conversation = _conversation.value
        // Only a show of the current chapter of an open conversation is sent, and only when
        // shownBook agrees.
        if (conversation.isOpen && conversation.current == chapter && shownBook.drawn(chapter)) {
            event(MeetEvent.Shown, chapter)
        }
    }

    fun systemBack() {
        // FirstConversation decides whether a system back steps to an earlier chapter, leaves for
        // later, or stays.
        when (val back = _conversation.value.systemBack(facts())) {
            is FirstConversation.Back.Chapter -> goBack()
            FirstConversation.Back.Leave -> leaveForLater()
            FirstConversation.Back.Stay -> controlled(MeetControl.Back, null)
        }
    }

    // ---- meet state -------------------------------------------------------
    @Volatile
    private var blePhotoClock: Job? = null

    /**
     * The number saved by callMe; knownNumber prefers it over the onboarding number.
     */
    private var savedNumber: String? = null

    private var lastBackAtMs: Long? = null

    /**
     * Passed to startVideo so the video beat knows it was opened before; false again when the
     * glasses chapter opens.
     */
    private var videoOpened: Boolean = false

    /** Leave without marking anything done. */
    private fun leaveForLater() {
        helloWaits()
        keep(_conversation.value.leave())
        // The box is told the conversation was left, and that frame's id goes with the Leave
        // control.
        controlled(MeetControl.Leave, send("meet.end", MeetWire.end(MeetEnd.LEFT)))
        FirstConversationLauncher.close()
    }

    /** Step back to the chapter before. */
    fun goBack() {
        // With no chapter to go back to, only the tap is recorded.
        val target = _conversation.value.previous(facts())
        if (target == null) {
            controlled(MeetControl.Back, null)
            return
        }
        // Ignore a back tap that comes too soon after the last one.
        val nowMs = now()
        // MeetBackSettle decides from the last accepted back time whether this tap comes too soon;
        // a tap too soon is recorded and ignored.
        if (MeetBackSettle.busy(lastBackAtMs, nowMs)) {
            controlled(MeetControl.Back, null)
            return
        }
        lastBackAtMs = nowMs
        _backBusy.value = true
        main.launch {
            kotlinx.coroutines.delay(2000L)
            _backBusy.value = false
        }
        meetStep("back")

        // The reopen does not ask the box yet, so it returns null and the control carries no frame
        // id.
        controlled(MeetControl.Back, reopen(target, speak = false))

        // After a pause, ask about the reopened chapter if the back ask is still due.
        val asked = backAsk.scheduled()
        // After 1.2 s the reopened chapter is asked for, unless backAsk finds the ask no longer
        // due, for instance because the screen has moved on.
        main.launch {
            delay(1200L)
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
        // Any move other than opening the target returns null and changes nothing.
        if (reached.result != FirstConversation.Move.Open(target)) return null

        val wasOpen = before.isOpen
        _allSet.value = false

        // The replay mark lets apply keep this chapter open when the box soon reports it ended
        // again.
        replay = MeetReplay(target, now())
        _stateAnchor.value = lastLine()
        before.current?.let { chapterEnded(it, MeetOutcome.SKIPPED) }
        keep(reached.conversation)
        // The board is reopened for the target after keep, so the old done and steps no longer
        // count.
        _board.value = _board.value.reopened(target)

        Diag.state("RelayMeet", "back to ${target.wire}")

        return openChapter(target, speak).also {
            // The loops end when the conversation closes, so reopening a closed conversation
            // starts them again.
            if (!wasOpen) watchVoice()
            refreshFoot()
        }
    }

    /** Mark the current chapter declined on the phone; nothing is sent. */
    fun decline() {
        // The control is recorded even when there is no current chapter; the decline stays on the
        // phone and clears when the chapter opens again.
        controlled(MeetControl.Decline, null)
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
        // Returns the sent frame's id, or null when there is no chapter to pin it to or no link.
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
        // Only an open conversation is refit; a Stay move is neither kept nor followed.
        if (!_conversation.value.isOpen) return
        val move = _conversation.value.refit(facts())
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
                if (opensOnBox) openChapter(move.chapter)
                else {
                    opened(move.chapter)
                    chapterStarted(move.chapter, _conversation.value.mode, null)
                }
            }
            FirstConversation.Move.End -> {
                send("meet.end", MeetWire.end(MeetEnd.DONE))
                // The box is told the conversation is done, and the finish screen goes up, which
                // ends the foot loop.
                _allSet.value = true; meetStep("done", "ok")
            }
            FirstConversation.Move.Stay -> Unit
        }
    }

    /** Mark a chapter opened and reset its per-chapter state. */
    private fun opened(chapter: MeetChapter) {
        // A chapter left for later is brought back on the board now that it opens.
        if (_board.value.dones[chapter] == MeetOutcome.LATER) {
            _board.value = _board.value.comesBack(chapter)
            Diag.state("RelayMeet", "${chapter.wire} comes back now that the brief is in")
        }
        _startRefused.value = _startRefused.value - chapter
        shownBook.opened()
        _startAnchor.value = lastLine()
        chapterOpenedAtMs = now()
        _openedAt.value = chapterOpenedAtMs
        quietAsked = false
        // The reopened flag is read before the chapter is added, so the first opening counts as
        // new and any later one as a reopening.
        net = MeetNet(chapterOpenedAtMs, chapter, openedChapters.contains(chapter))
        openedChapters.add(chapter)
        footCue.reopened(chapter)
        declined.remove(chapter)
        reconnectRule.chapterOpened()
        _reconnect.value = MeetReconnect.State.None
        if (chapter == MeetChapter.HELLO) hello.reopened()
        if (chapter == MeetChapter.STOP) _stopStep.value = MeetStopStep()
        _cameraFailed.value = false
        if (chapter == MeetChapter.EMAIL) {
            _email.value = MeetEmail()
            // Each email opening starts its own check for a box that stays silent.
            leaveEmailOutIfUnanswered()
        }
        if (chapter == MeetChapter.PROGRESS) {
            _progressPicked.value = emptySet()
            _progressAccepted.value = false
        }
        if (chapter == MeetChapter.KNOW) _knowFixing.value = false
        if (chapter == MeetChapter.CALENDAR) openCalendar()
        if (chapter == MeetChapter.FINANCE) openFinance()
        if (chapter == MeetChapter.FITNESS) openFitness()
        if (chapter == MeetChapter.PEOPLE) openPeople()
        // The current proof count is noted, so the chapter's headline and proofs count only what
        // arrives after this opening.
        reveals.reopened(chapter, (_board.value.proofItems[chapter] ?: emptyList<MeetProof>()).size)
        // The foot starts empty and is recomputed on the next refresh.
        _foot.value = MeetFoot.Empty
    }

    /** Open a chapter, ask about it when [ask] is set, and mark it started. */
    private fun openChapter(chapter: MeetChapter, ask: Boolean = true): String? {
        // The shared resets in opened come first, then the resets of the chapter's own moment,
        // then the ask; the ask's frame id starts the chapter's trace.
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
            blePhotoClock?.cancel()
            blePhotoClock = null
            synchronized(photoLock) {
                val photo = GlassesBLEPhoto()
                blePhoto = photo
                _photoPhase.value = photo.phase
            }
        }
        val asked = if (ask) askChapter(chapter) else null
        chapterStarted(chapter, _conversation.value.mode, asked)
        return asked
    }

    /** The user confirmed the know card. */
    fun knowYes() {
        // A second answer only records the tap.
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
        // Ignored once the card is answered or the form is already open.
        if (_knowTapped.value != null || _knowFixing.value) {
            controlled(MeetControl.KnowFix, null); return
        }
        _knowFixing.value = true
        controlled(MeetControl.KnowFix, action(MeetAction.KnowFix(null), chapter = MeetChapter.KNOW))
    }

    /** Send the typed correction. One that does not pass the check sends nothing. */
    fun knowFixSend(typed: String) {
        // KnowConfirm.fix returns null for a correction that fails its check; then only the tap is
        // recorded.
        val clean = KnowConfirm.fix(typed)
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
        // Picks are locked once the progress is accepted or the box has ended PROGRESS.
        if (_progressAccepted.value || _board.value.dones[MeetChapter.PROGRESS] != null) return
        _progressPicked.value = MeetProgress.toggle(_progressPicked.value, id)
        refreshFoot()
    }

    fun acceptProgress() {
        if (_progressAccepted.value) { controlled(MeetControl.ProgressAccept, null); return }
        // Accepting needs a Progress card on the board and an action from MeetProgress.accept;
        // without either, only the tap is recorded.
        val card = _board.value.cards[MeetChapter.PROGRESS] as? MeetCard.Progress ?: run {
            controlled(MeetControl.ProgressAccept, null); return
        }
        val action = MeetProgress.accept(card.focus, _progressPicked.value) ?: run {
            controlled(MeetControl.ProgressAccept, null); return
        }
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
        // Nothing is saved when the hello turn does not take the name.
        val settled = settleName(name, MeetHelloName.By.TAP) ?: return
        prefs.agentNameSource = AgentName.Source.Tap.raw
        prefs.agentNameChosen = true
        prefs.agentName = settled.name
        app.wakeWord.enrolmentChanged()
        // The box is told of the choice only when settle says so; otherwise the control carries no
        // frame id.
        controlled(MeetControl.Name,
            if (settled.tellsBox) event(MeetEvent.NameChosen(settled.name), chapter = MeetChapter.HELLO) else null)
        reopenVoiceForTheNextStep()
    }

    /** Settle a name for the assistant; null if the hello turn does not take it. */
    private fun settleName(name: String, by: MeetHelloName.By): MeetHelloName.Settle? {
        // The hello turn may refuse the name; once it is taken, the wait and the foot are brought
        // up to date.
        val settled = hello.settle(name, by) ?: return null
        _helloName.value = settled.name
        helloWaits()
        Diag.state("RelayMeet",
            "hello's name is ${settled.name}, by ${by.name.lowercase()}${if (settled.first) "" else ", again"}")
        refreshFoot()
        return settled
    }

    /**
     * Counts email openings; each delayed check compares its own turn with this count.
     */
    private var emailOpenings = 0

    /**
     * Remembers that this model muted the voice, so holdForPlayback unmutes only what it muted.
     */
    private var mutedForPlayback = false

    /** The mobile's number as the account holds it right now, or null when it holds none. */
    suspend fun recordedNumber(): String? = withContext(Dispatchers.IO) {
        // The read runs on the IO dispatcher because it may block.
        app.ownNumber.read().number
    }

    /**
     * The number typed on the phone's screen and CALL ME tapped. Saves it and, when the
     * account allows, asks the box to call back.
     *
     * Returns the saving's outcome: null when nothing was written (an empty entry, or an
     * account that may not set its number), Invalid when the entry is not a number, and
     * otherwise the account's own answer.
     */
    suspend fun callMe(typed: String): MobileNumberOutcome? {
        // The number is read for the default locale's country, so a local number without a country
        // code can still come out as E.164.
        val country = Locale.getDefault().country
        val stored = MobileNumber.reading(typed, country)
        if (stored !is MobileNumber.Reading.E164) {
            if (stored is MobileNumber.Reading.Invalid) {
                return MobileNumberOutcome.Invalid(stored.why)
            }
            return null
        }
        val number = stored.value
        // A review account that may not set its number gets null, though the entry was a valid
        // number.
        if (!ReviewAccount.allows(ReviewAccount.Act.SetMyNumber, review)) return null
        val outcome = withContext(Dispatchers.IO) {
            app.ownNumber.write(typed, country)
        }
        // Anything but Saved is handed back, and nothing is kept or asked for.
        if (outcome != MobileNumberOutcome.Saved) return outcome
        savedNumber = number
        // A phone number kept from the onboarding order is dropped once this one is saved.
        store.edit().remove("onboarding.orderPhone").apply()
        if (!ReviewAccount.allows(ReviewAccount.Act.CallMe, review)) {
            // The number stays saved, but no call is asked for.
            controlled(MeetControl.CallMe, null)
            return outcome
        }
        // The box gets the number as an event before the call-back action, both pinned to CALLS.
        event(MeetEvent.NumberSet(number), MeetChapter.CALLS)
        val step = action(MeetAction.CallMe, MeetChapter.CALLS)
        controlled(MeetControl.CallMe, step)
        _calls.value = _calls.value.calledMe()
        return outcome
    }

    /** Asks the box for a text instead of a call. */
    fun textMe() {
        if (!ReviewAccount.allows(ReviewAccount.Act.TextMe, review)) {
            // As with call-me: nothing is asked of the box.
            controlled(MeetControl.TextMe, null)
            return
        }
        val step = action(MeetAction.TextMe, MeetChapter.CALLS)
        controlled(MeetControl.TextMe, step)
        // The calls moment notes the text ask only when it was sent.
        _calls.value = _calls.value.textedMe()
    }

    /** The signed-in account's own email, or null when no account is signed in. */
    fun accountEmail(): String? = RelayApplication.account(app).session?.email

    /**
     * A little over six seconds after the email chapter opens, moves past it when the box
     * has left it unanswered.
     */
    private fun leaveEmailOutIfUnanswered() {
        // The check runs 6.1 s after opening; when the chapter has opened again meanwhile, as with
        // opening twice, the first check finds the count is 2 not 1 and leaves the call to the
        // newer check.
        val turn = ++emailOpenings
        val landed = now()
        main.launch {
            delay(6100L)
            // A later opening runs its own check.
            if (emailOpenings != turn) return@launch
            // MeetEmail decides from the two times, whether the box spoke of email, and whether
            // the screen is still on email.
            if (!MeetEmail.leftOutUnanswered(landed, now(),
                    _board.value.spoke(MeetChapter.EMAIL),
                    _conversation.value.current == MeetChapter.EMAIL)
            ) return@launch
            Diag.state("RelayMeet", "the box said nothing of email in 6 s (older than the chapter); moving past it (preflight:box_silent)")
            boxEnded(MeetChapter.EMAIL, MeetOutcome.SKIPPED, "preflight:box_silent")
        }
    }

    /**
     * Email me tapped. When the email moment takes the tap, the box is asked to send the
     * summary; otherwise the tap is only reported.
     */
    fun emailMe() {
        // tap returns null when the email moment does not take the tap, and then only the tap is
        // recorded.
        val step = _email.value.tap()
        if (step == null) {
            controlled(MeetControl.EmailMe, null)
            return
        }
        _email.value = step
        controlled(MeetControl.EmailMe, action(MeetAction.EmailMe, MeetChapter.EMAIL))
        meetStep("email_me")
        Diag.state("RelayMeet", "Email me tapped")
    }

    /**
     * Holds the voice's microphone while a recording plays on the phone and gives it back
     * when the playback stops. A turn still in progress is cut first.
     */
    fun holdForPlayback(on: Boolean) {
        if (on) {
            // Any turn in progress is cut before the microphone is held.
            app.conversation.cutForMovingOn()
            val voice = app.conversation.voice.value
            // The voice is muted only when it is open and not already muted.
            if (voice.open && !voice.muted) {
                mutedForPlayback = true
                app.conversation.muteVoice(true)
                Diag.state("RelayMeet", "the call's recording plays; the voice's microphone is held")
            }
        } else if (mutedForPlayback) {
            // Only what WE muted is taken back: the anchor may have muted it themselves,
            // and that stays their doing.
            mutedForPlayback = false
            app.conversation.muteVoice(false)
            Diag.state("RelayMeet", "the call's recording stopped; the voice's microphone is back")
        }
    }

    /**
     * Starts the import of the glasses' media and, once it has ended, shows what landed as
     * the glasses' moment and tells the friend of it; after a short pause the landing slides
     * away.
     */
    fun importForMeeting() {
        // The moment is changed on a copy and then published, the same pattern used for the
        // glasses moment throughout.
        val moment = _glasses.value.copy()
        moment.importing(now())
        _glasses.value = moment
        app.imports.start()
        main.launch {
            // Waits for the import to end, either done or failed; a failure's name is passed on as
            // the cause.
            val ended = app.imports.state.first { it is ImportState.Done || it is ImportState.Failed }
            val cause = (ended as? ImportState.Failed)?.why?.name
            val items = withContext(Dispatchers.IO) { album() }
            var step = _glasses.value.copy()
            val landed = step.imported(items, cause, ZoneId.systemDefault())
            // The event to tell the friend, when something landed.
            val tell: MeetEvent? = landed?.let {
                // The picture is read off the main thread from the album file whose name is the id
                // after the "album:" prefix.
                _landed.value = withContext(Dispatchers.IO) { picture(File(app.imports.album, it.id.removePrefix("album:")), it.isVideo) }
                _glimpseLanded.value = false
                if (it.isVideo) {
                    _glimpse.value = glimpse(it.id.removePrefix("album:"), items)
                }
                step.tell(it)
            }
            _glasses.value = step
            if (tell != null) {
                // A tell that carries a photo goes through tellPhoto with the landed picture as
                // JPEG; any other tell is sent as an event for the chapter that films and
                // journaled as a video or photo landing.
                if (GlassesPhotoUpload.carries(tell)) {
                    tellPhoto(tell, _landed.value)
                } else {
                    event(tell, filmChapter())
                    meetStep(if (tell is MeetEvent.VideoLanded) "video_landed" else "photo_landed")
                }
            }
            // Only a landing slides away; other outcomes of the import leave the moment as it is.
            if (step.step != GlassesMoment.Step.LANDING) return@launch
            // The landing stays on screen for a short pause before it slides.
            delay(1200L)
            step = _glasses.value.copy()
            step.slid()
            _glasses.value = step
            _glimpseLanded.value = true
            // The held frame comes down for the next visit.
            _landed.value = null
            // The recording state is given to the moment again so a change while the landing
            // showed is not missed.
            recording(captureOn())
        }
    }

    /**
     * Opens the video beat. Unless a landing is still showing, the landed frame and the
     * glimpse are cleared.
     */
    private fun openVideo() {
        val step = _glasses.value.copy()
        // startVideo is told whether the video beat opened before; after this call it has.
        step.startVideo(videoOpened)
        videoOpened = true
        // A landing still on screen keeps its frame and glimpse; otherwise they are cleared for a
        // fresh beat.
        if (step.step != GlassesMoment.Step.LANDING) {
            _landed.value = null
            _glimpseLanded.value = false
            _glimpse.value = null
        }
        _glasses.value = step
    }

    /** Whether the glasses card films; outside the glasses chapter it always does. */
    fun glassesCardFilms(filming: Boolean, nowMs: Long): Boolean {
        val conversation = _conversation.value
        // Outside the glasses chapter the card films whatever the other inputs say.
        if (conversation.current != MeetChapter.GLASSES) return true
        // The first input is whether the plan still holds a VIDEO chapter after this one, which is
        // never so when the chapter runs alone.
        return MeetVideoStep.glassesCardFilms(
            conversation.alone == null &&
                conversation.chapters(facts()).contains(MeetChapter.VIDEO),
            _board.value.dones[MeetChapter.GLASSES] != null,
            _glasses.value.step,
            filming,
            _photoToldAtMs.value,
            nowMs
        )
    }

    /** The chapter that films: Video while it is the current chapter, Glasses otherwise. */
    private fun filmChapter(): MeetChapter =
        if (_conversation.value.current == MeetChapter.VIDEO) MeetChapter.VIDEO else MeetChapter.GLASSES

    /**
     * The glasses's answer to a camera ask. When the video chapter's ask to start filming fails
     * in a way that ends the wait, its Continue stands.
     */
    internal fun cameraAnswered(action: GlassesCameraRequest.Action, failure: GlassesRefusal?) {
        // Acts only on a failed VideoStart while VIDEO is on screen, once per opening, and only
        // for a failure kind that ends the wait.
        if (onScreen() != MeetChapter.VIDEO) return
        if (action != GlassesCameraRequest.Action.VideoStart || failure == null) return
        if (_cameraFailed.value) return
        if (!MeetVideoStep.cameraFailureEndsTheWait(failure.kind)) return
        _cameraFailed.value = true
        Diag.state("RelayMeet", "video's ask to film failed (${failure.kind}); its Continue stands now")
        refreshFoot()
    }

    /** The current chapter while the conversation is open, else null. */
    private fun onScreen(): MeetChapter? {
        // Null when the conversation is closed or has no current chapter.
        val current = _conversation.value.current
        if (!_conversation.value.isOpen || current == null) return null
        return current
    }

    /**
     * The glasses's camera state: it updates the video hold on the glasses and video chapters,
     * and the BLE photo on the glasses chapter.
     */
    fun glassesCamera(camera: GlassesBLEPhoto.Camera) {
        if (onScreen() == MeetChapter.GLASSES || onScreen() == MeetChapter.VIDEO) {
            // The copy is published only when it differs, so an unchanged hold keeps its instance
            // and collectors see nothing.
            _hold.value = _hold.value.copy().also { it.workState(camera == GlassesBLEPhoto.Camera.RecordingVideo, now()) }
                .takeIf { it != _hold.value } ?: _hold.value
        }

        // Only the glasses chapter's BLE photo takes camera states.
        if (onScreen() != MeetChapter.GLASSES) return
        val nowMs = now()
        // The camera state, the new phase and the log are taken together under the lock; the act
        // it returns is carried out after the lock is released.
        val act = synchronized(photoLock) {
            val act = blePhoto.camera(camera, nowMs, _glasses.value.step)
            _photoPhase.value = blePhoto.phase
            if (camera == GlassesBLEPhoto.Camera.TakingPhoto || camera == GlassesBLEPhoto.Camera.ShutterTripped) {
                Diag.i(
                    "RelayMeet",
                    if (blePhoto.phase == GlassesBLEPhoto.Phase.Shutter && blePhoto.shutterAtMs == nowMs)
                        "RelayPhoto: the glasses took a photo, bringing it over Bluetooth"
                    else
                        "RelayPhoto: Taking photo ignored (${blePhoto.phase}, our own shot or not wanted)"
                )
            }
            act
        }
        actOnPhoto(act)
        watchBLEPhoto()
    }

    /**
     * The voice asked for a picture. It is taken over BLE only where the chapter takes an AI
     * shot. Returns whether it took the call.
     */
    fun voicePhoto(): Boolean {
        // The voice's request is taken only where the chapter takes an AI shot; otherwise it
        // returns false and the caller handles it.
        if (GlassesBLEPhoto.voiceShutter(GlassesBLEPhoto.chapterTakes(onScreen(), _glasses.value.step)) != GlassesBLEPhoto.VoiceShutter.AiShot) return false
        val act = synchronized(photoLock) {
            val act = blePhoto.voiceAsked(now(), _glasses.value.step)
            _photoPhase.value = blePhoto.phase
            act
        }
        Diag.i(
            "RelayMeet",
            if (act == GlassesBLEPhoto.Act.AskPicture)
                "RelayPhoto: the voice asked for the photo, the AI shot alone"
            else
                "RelayPhoto: the voice asked for the photo while one is on its way (${_photoPhase.value})"
        )
        actOnPhoto(act)
        watchBLEPhoto()
        return true
    }

    /** Ticks the BLE photo every 250 ms while a picture is arriving. */
    private fun watchBLEPhoto() {
        // synchronized too, so the clock is always launched under the lock.
        synchronized(photoLock) {
            // The check and the launch happen under the lock, so two callers cannot both start a
            // clock.
            if (!blePhoto.isArriving || blePhotoClock?.isActive == true) return
            blePhotoClock = main.launch {
                var arriving = true
                while (arriving) {
                    delay(250)
                    // Each tick runs under the lock and notes whether a picture is still on its
                    // way; the loop ends once it is not, and the act is carried out outside the
                    // lock.
                    val act = synchronized(photoLock) {
                        val act = blePhoto.tick(now())
                        _photoPhase.value = blePhoto.phase
                        arriving = blePhoto.isArriving
                        act
                    }
                    actOnPhoto(act)
                }
            }
        }
    }

    private fun actOnPhoto(act: GlassesBLEPhoto.Act) {
        // Only AskPicture leads anywhere: the picture is brought on the main scope.
        if (act == GlassesBLEPhoto.Act.AskPicture) main.launch { bringPicture() }
    }

    /** Brings the picture over Bluetooth, decodes it and lands it on the glasses moment. */
    private suspend fun bringPicture() {
        val startedAt = now()
        // takePhoto runs on the IO dispatcher and returns a Result; a failure logs how long it
        // took and why, and marks the photo refused.
        val photo = withContext(Dispatchers.IO) {
            app.glasses.camera.takePhoto()
        }.getOrElse {
            val ms = now() - startedAt
            val reason = (it as? GlassesRefusal)?.reason ?: it.message
            Diag.i("RelayMeet", "RelayPhoto: BLE picture failed after $ms ms: $reason")
            photoRefused()
            return
        }

        // decoding happens off the main thread.
        val image = withContext(Dispatchers.IO) { BitmapFactory.decodeByteArray(photo.data, 0, photo.data.size) }
        if (image == null) {
            Diag.i("RelayMeet", "RelayPhoto: BLE picture of ${photo.data.size} bytes would not decode")
            photoRefused()
            return
        }
        Diag.i(
            "RelayMeet",
            "RelayPhoto: BLE picture ${photo.data.size} bytes in ${now() - startedAt} ms, ${image.width}x${image.height}"
        )

        // The arrival counts only when the client still has an id and a shutter time for it; a
        // refused or replaced client lands nothing.
        val taken = synchronized(photoLock) {
            val arrived = blePhoto.arrived(now())
            _photoPhase.value = blePhoto.phase
            val id = blePhoto.id
            val shutterAtMs = blePhoto.shutterAtMs
            if (arrived && id != null && shutterAtMs != null) Pair(id, shutterAtMs) else null
        }
        if (taken == null) return

        val moment = _glasses.value.copy()
        // photoCame returns null when the moment does not take this photo; then the picture is not
        // shown.
        val event = moment.photoCame(taken.first, taken.second) ?: return
        val told = moment.tell(event)

        _landed.value = image
        _glasses.value = moment

        if (told != null) tellPhoto(told, image)
    }

    private fun photoRefused() {
        synchronized(photoLock) {
            blePhoto.refused(now())
            _photoPhase.value = blePhoto.phase
        }
    }

    private fun tellPhoto(event: MeetEvent, image: Bitmap?) {
        main.launch {
            // The JPEG is made on the IO dispatcher; a null image is told with no picture.
            val jpeg = withContext(Dispatchers.IO) { image?.let { glassesJPEG(it) } }
            app.conversation.tell(event, jpeg)
        }
    }

    /**
     * The picture as a JPEG, scaled to the upload bounds. Null when there are no bounds for it or
     * it will not encode.
     */
    internal fun glassesJPEG(image: Bitmap): ByteArray? {
        // GlassesPhotoUpload.drawn gives the bounds to send at, or null when there are none.
        val bounds = GlassesPhotoUpload.drawn(image.width, image.height) ?: return null
        val sized = if (bounds.first != image.width || bounds.second != image.height) {
            // The picture is scaled only when the bounds differ from its size, with filtering on.
            Bitmap.createScaledBitmap(image, bounds.first, bounds.second, true)
        } else {
            image
        }
        return ByteArrayOutputStream().use { out ->
            if (!sized.compress(Bitmap.CompressFormat.JPEG, 80, out)) return null
            out.toByteArray()
        }
    }

    /** The files of the imported album. */
    internal fun album(): List<MeetAlbumEntry> {
        // listFiles returns null when the album folder cannot be read, and orEmpty turns that into
        // an empty list.
        val files = app.imports.album.listFiles().orEmpty()
            .filter { it.isFile }
        return files.map {
            MeetAlbumEntry(
                "album:${it.name}",
                it.name,
                it.extension.lowercase() in setOf("mp4", "mov", "m4v"),
                it.lastModified()
            )
        }
    }

    /** Today's glimpse, built from the day, its notes and the album as of now. */
    private fun glimpse(landing: String, album: List<MeetAlbumEntry>): DayGlimpse? {
        val day = app.conversation.day.value as DaySession.State
        // The zone comes from the first time zone given by the day, the notes or the reminders, in
        // that order.
        val zone = CalendarWeek.zone(
            day.day?.timezone ?: day.notes?.timezone ?: day.reminders?.timezone.orEmpty()
        )
        val nowMillis = now()
        return DayGlimpse.of(
            CalendarWeek.date(nowMillis, zone),
            zone,
            nowMillis,
            day.day,
            day.notes,
            album.map { DayPhoto.named(it.name, it.name, it.isVideo) },
            landing,
            DayClock(Locale.getDefault(), DateFormat.is24HourFormat(app))
        )
    }

  /**
   * A calendar pick in hand. Held whole because the same picture must go up again when
   * "Try again" is tapped.
   */
  private class CalendarPick(
    val data: ByteArray,
    val name: String,
    val offer: MeetOffer,
  )

  private var calendarPacer: Job? = null

  /**
   * Kept so "Try again" can send the same bytes; it is cleared once the upload is told to the box,
   * when the kind cannot be sent, or when no retry is left.
   */
  private var calendarPick: CalendarPick? = null

  val timeBackRows: List<MeetOpportunity>
    get() = (_board.value.cards[MeetChapter.TIMEBACK] as? MeetCard.TimeBack)?.opportunities.orEmpty()

  /**
   * Reads the landed file as a bitmap; any error while reading is logged and gives null.
   */
  internal fun picture(file: File, video: Boolean): Bitmap? = try {
    if (video) {
      MediaMetadataRetriever().run {
        try {
          setDataSource(file.path)
          // Position 0 gives the first frame of the video.
          getFrameAtTime(0L) // the first frame stands for the video
        } finally {
          // The retriever is released even when reading fails.
          release()
        }
      }
    } else {
      var step = 1
      val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
      // With inJustDecodeBounds only the size is read; no pixels are decoded.
      BitmapFactory.decodeFile(file.path, bounds)
      // For a 4032 by 3024 photo: 4032 over 1 and 2016 over 2 are both above 1400, so step becomes
      // 4 and the decode is about 1008 by 756.
      while (maxOf(bounds.outWidth, bounds.outHeight) / step > 1400) step *= 2 // halve until the longer side is at most 1400
      BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = step })
    }
  } catch (error: Exception) {
    Diag.w("RelayMeet", "the landed picture could not be read: ${error.message}")
    null
  }

  private fun captureOn(): Boolean = CaptureBus.live.value

  /** The glasses' recording changed; a change that counts is told to the glasses chapter. */
  fun recording(on: Boolean) {
    val progress = _glasses.value.copy()
    // Only a change the glasses moment takes is published and told to the glasses chapter.
    if (progress.recording(on)) {
      _glasses.value = progress
      event(MeetEvent.RecordingOn, MeetChapter.GLASSES)
    }
  }

  /** A tool's connect was asked for in the current chapter; remembered until it is told. */
  fun connectAsked(proposal: MeetProposal) {
    // Ignored when no chapter is current; the stamp is changed under its own lock.
    val current = _conversation.value.current ?: return
    synchronized(connectStamp) {
      connectStamp.asked(proposal, current)
    }
  }

  /**
   * A tool is connected. Told once per proposal; if Time Back asked for it, Time Back is told
   * instead.
   */
  fun appConnected(proposal: MeetProposal) {
    // A proposal is told once; it is marked as told before the stamp is asked, so a proposal
    // routed to Time Back is not told again to APPS.
    if (proposal.id in _appsTold.value) return
    _appsTold.value = _appsTold.value + proposal.id
    // told reports which chapter asked for the connect; Time Back's asks go to timeBackConnected.
    val told = synchronized(connectStamp) { connectStamp.told(proposal, MeetChapter.APPS) }
    if (told.chapter == MeetChapter.TIMEBACK) {
      // Asked for by Time Back: its turn follows instead.
      Diag.i("RelayMeet", "${proposal.id} is connected; time back asked for it, so it is time back's")
      timeBackConnected(told.proposal); return
    }
    _appsProofs.value = _appsProofs.value.told(proposal.id)
    event(MeetEvent.Connected(proposal.id), MeetChapter.APPS)
  }

  /** The calendar chapter's card on the board, if any. */
  val calendarCard: MeetCalendarCard?
    get() = (_board.value.cards[MeetChapter.CALENDAR] as? MeetCard.Calendar)?.card

  private fun arrivals(change: (MeetCalendarArrivals) -> Unit) {
    // Changes a copy and publishes it, so collectors get a new value.
    _calendarArrivals.value = _calendarArrivals.value.copy().also(change)
  }

  /**
   * The same copy-then-publish step for the calendar import; callers read results out of the
   * lambda through local variables.
   */
  internal fun import_(change: (MeetCalendarImport) -> Unit) {
    _calendarImport.value = _calendarImport.value.copy().also(change)
  }

  /**
   * Starts the calendar afresh: stops the pacer, shows the card's agenda at once and clears the
   * import and the pick.
   */
  private fun openCalendar() {
    calendarPacer?.cancel()
    calendarPacer = null
    _calendarArrivals.value =
      MeetCalendarArrivals().also { arrivals ->
        calendarCard?.let {
          // The card's agenda arrives all at once here, with no pacing.
          arrivals.receive(it.agenda)
          arrivals.flush()
        }
      }
    _calendarImport.value = MeetCalendarImport()
    calendarPick = null
  }

  /** Files the card's agenda into the arrivals and paces the queue in one by one. */
  private fun receiveCalendar(card: MeetCalendarCard) {
    arrivals { it.receive(card.agenda) }
    Diag.i("RelayMeet", "the week has ${card.agenda.size} items, ${_calendarArrivals.value.queue.size} arriving")
    // One pacer at a time: each item waits for paceMs of the queue size left, then moves out of
    // the queue, and the pacer clears itself when the queue is empty.
    if (calendarPacer == null && _calendarArrivals.value.queue.isNotEmpty()) {
      calendarPacer = main.launch {
        while (_calendarArrivals.value.queue.isNotEmpty()) {
          delay(MeetCalendarArrivals.paceMs(_calendarArrivals.value.queue.size))
          arrivals { it.next() }
        }
        calendarPacer = null
      }
    }
  }

  /**
   * One of the calendar chapter's offers was tapped: it is journaled, and a talk offer in voice
   * mode opens the voice if it is not open yet.
   */
  fun calendarOffer(offer: MeetOffer) {
    controlled(MeetControl.CalendarOffer, action(MeetAction.Offer(offer.id), MeetChapter.CALENDAR))
    journal(AppAct(
      kind = AppAct.Kind.FLOW_STEP,
      atMs = now(),
      fields = mapOf(
        "flow" to AppAct.Value.Id("meeting"),
        "step" to AppAct.Value.Id("calendar_${offer.kind.wire}"),
      ),
    ))
    Diag.state("RelayMeet", "calendar offer ${offer.id} (${offer.kind.wire}) tapped")
    val voice = app.conversation.voice.value
    // A talk offer opens the voice only in voice mode with no session active or opening.
    if (
      offer.kind == MeetOffer.Kind.TALK &&
      _conversation.value.mode == MeetMode.VOICE &&
      !voice.session.active &&
      !voice.session.opening
    ) {
      app.conversation.openVoice()
      voiceAsked()
    }
  }

  /** A picture was chosen for the meeting's calendar chapter; it goes up directly. */
  fun calendarPicked(data: ByteArray?, name: String, offer: MeetOffer) {
    if (data == null || data.isEmpty()) return
    // Only offers that take a picture ask for one.
    MeetCalendar.media(offer.kind) ?: return
    // Only a pick the import takes goes up.
    var picked = false
    // The import decides whether it takes a pick for this offer; when it does not, nothing goes
    // up.
    import_ { picked = it.picked(offer.id) }
    if (!picked) return
    sendCalendarPick(CalendarPick(data, name, offer))
  }

  fun calendarRetry() {
    val pick = calendarPick ?: return
    var retrying = false
    // retry says whether there is anything to try again; if not, nothing is journaled or sent.
    import_ { retrying = it.retry() }
    if (!retrying) return // nothing to try again
    journal(AppAct(
      kind = AppAct.Kind.FLOW_STEP,
      atMs = now(),
      fields = mapOf(
        "flow" to AppAct.Value.Id("meeting"),
        "step" to AppAct.Value.Id("calendar_retry"),
      ),
    ))
    sendCalendarPick(pick)
  }

  private fun sendCalendarPick(pick: CalendarPick) {
    // A null shape is a kind the box cannot read; the pick is then dropped and the import refused.
    val shape = MeetCalendarUpload.shape(pick.name, pick.data, pick.offer.kind)
    if (shape == null) {
      // A kind the box cannot read: the file is not sent, and trying again resends nothing.
      calendarPick = null
      import_ { it.refused(AttachmentRefusal.BadKind) }
      Diag.i("RelayMeet", "the calendar's ${pick.offer.kind.wire} is no kind the box reads")
      return
    }
    calendarPick = pick
    Diag.i("RelayMeet", "the calendar's ${shape.media} goes up as ${shape.mime}, ${pick.data.size} bytes")
    main.launch {
      // Progress reports are launched onto the main scope, so the import changes there as each
      // report arrives.
      val outcome = app.conversation.attachments.uploadNow(pick.data, pick.name, shape) { sent, total ->
        // Upload progress is taken on the main scope as it comes.
        main.launch { import_ { it.progressed(sent, total) } }
      }
      when (outcome) {
        is AttachmentQueue.ChapterUpload.Sealed -> {
          // Uploaded: the import hands back the event the box is told.
          var uploaded: MeetEvent? = null
          // uploaded returns the event to tell the box, or null when the import no longer wants to
          // tell it.
          import_ { uploaded = it.uploaded(outcome.id, shape.media) }
          val moment = uploaded ?: return@launch
          calendarPick = null
          event(moment, MeetChapter.CALENDAR)
          Diag.i("RelayMeet", "the calendar's ${shape.media} went to the box")
        }
        is AttachmentQueue.ChapterUpload.Refused -> {
          import_ { it.refused(outcome.refusal) }
          // A refusal that leaves no retry drops the held pick.
          if (!_calendarImport.value.canRetry) calendarPick = null // nothing left to retry
          Diag.i("RelayMeet", "the calendar's ${shape.media} did not upload (${outcome.refusal})")
        }
      }
    }
  }

  /** A tool the calendar chapter asked for is connected: told to the chapter once. */
  fun calendarConnected(proposal: String) {
    if (proposal in _calendarTold.value) return
    _calendarTold.value = _calendarTold.value + proposal
    event(MeetEvent.Connected(proposal), MeetChapter.CALENDAR)
  }

  fun setUp(opportunity: String) {
    // The set-up time is stamped on Time Back's moment before the Automate action is sent.
    _timeBack.value = _timeBack.value.setUp(opportunity, System.currentTimeMillis())
    action(MeetAction.Automate(opportunity), MeetChapter.TIMEBACK)
    meetStep("timeback_set_up")
  }

  fun moveOn(from: MeetOpportunity) {
    // moveOn takes the rows and Time Back's need into account; when it says the moves are over,
    // the chapter is declined.
    val moved = _timeBack.value.moveOn(from, timeBackRows, _board.value.needs[MeetChapter.TIMEBACK])
    _timeBack.value = moved.moment
    if (moved.over) decline()
  }

  /**
   * Each finance door the box asks to open gets a rising serial, so two asks for the same door
   * differ.
   */
  private var financeAsks = 0

  // -- Time-back -----------------------------------------------------------------------

  fun timeBackConnected(proposal: String) {
    // Only a proposal Time Back is waiting for is told; the board then marks the chapter handled.
    if (!_timeBack.value.tells(proposal)) return
    _timeBack.value = _timeBack.value.connected(proposal)
    _board.value = _board.value.handled(MeetChapter.TIMEBACK)
    event(MeetEvent.Connected(proposal), MeetChapter.TIMEBACK)
  }

  // -- Finance -------------------------------------------------------------------------

  val financeCard: MeetFinanceCard?
    get() = (_board.value.cards[MeetChapter.FINANCE] as? MeetCard.Finance)?.card

  // What finance showed since it opened.
  val financeProofs: List<MeetProof>
    get() = reveals.since(MeetChapter.FINANCE, _board.value.proofItems[MeetChapter.FINANCE] ?: emptyList())

  private fun openFinance() {
    // The rule is reset in place and a copy published, with any pending ask cleared.
    financeRule.reset()
    _financeDoors.value = financeRule.copy()
    _financeAsk.value = null
  }

  fun financeOffer(offer: MeetOffer) {
    // tapped refuses an offer the rule does not take now; then only the tap is recorded.
    if (!financeRule.tapped(offer, now())) {
      controlled(MeetControl.FinanceOffer, null); return
    }
    _financeDoors.value = financeRule.copy()
    controlled(MeetControl.FinanceOffer, action(MeetAction.Offer(offer.id), MeetChapter.FINANCE))
    val door = MeetFinance.door(offer)
    // An offer with no door is journaled as finance_door.
    meetStep(if (door == null) "finance_door" else "finance_${door.wire}")
    Diag.state("RelayMeet", "finance offer ${offer.id} tapped")
  }

  // Opens the door the need names, if finance is on screen and that door is not already open or connected.
  private fun financeAsked(need: MeetNeed) {
    // opens returns null when the door is open, connected or finance is off screen; otherwise the
    // proposal and door to open.
    val opened = MeetFinance.opens(need, financeRule, _conversation.value.current, financeCard)
    if (opened == null) {
      Diag.state(
        "RelayMeet",
        "finance asked for ${need.proposal?.id ?: "no door"}; not opened (open, connected or off screen)"
      )
      return
    }
    val (proposal, door) = opened
    _financeDoors.value = financeRule.copy()
    // The need counts as handled once its door opens, and the screen picks up the ask from
    // financeAsk.
    _board.value = _board.value.handled(MeetChapter.FINANCE)
    val serial = ++financeAsks
    _financeAsk.value = MeetFinanceAsk(proposal.id, door, serial)
    meetStep("finance_door_open", door.wire)
    Diag.state("RelayMeet", "finance opens the ${door.wire} door for ${proposal.id}")
  }

  /**
   * The screen clears the ask once it has acted on it.
   */
  fun financeAskTaken() { _financeAsk.value = null }

  fun financeDoorClosed(id: String, finished: Boolean, fault: String?) {
    // closed returns the event to tell the box, or null when there is nothing to tell; the copy
    // and journal step are published either way.
    val told = financeRule.closed(id, finished, fault, now())
    _financeDoors.value = financeRule.copy()
    meetStep(if (finished) "finance_door_finished" else "finance_door_closed")
    Diag.state("RelayMeet", "finance door $id ${if (finished) "finished" else "closed"}${if (fault == null) "" else " with a fault"}${if (told != null) ", told the box" else ""}")
    told?.let { event(it, MeetChapter.FINANCE) }
  }

  // -- Fitness -------------------------------------------------------------------------

  val fitnessCard: MeetFitnessCard?
    get() = MeetFitness.card(_board.value)

  // What fitness showed since it opened.
  val fitnessProofs: List<MeetProof>
    get() = reveals.since(MeetChapter.FITNESS, _board.value.proofItems[MeetChapter.FITNESS] ?: emptyList())

  private fun openFitness() { _fitness.value = MeetFitnessMoment() }

  /**
   * Changes a copy of the fitness moment and publishes it; callers read results through local
   * variables set in the lambda.
   */
  internal fun fitness(change: (MeetFitnessMoment) -> Unit) {
    val next = _fitness.value.copy()
    change(next)
    _fitness.value = next
  }

  fun fitnessAim(aim: MeetFitnessAim) {
    var tapped: MeetAction? = null
    // tap returns the action to send, or null when the moment does not take this aim in the
    // current chapter.
    fitness { tapped = it.tap(aim, _conversation.value.current) }
    val act = tapped
    if (act == null) { controlled(MeetControl.FitnessAim, null); return }
    controlled(MeetControl.FitnessAim, action(act, MeetChapter.FITNESS))
    meetStep("fitness_aim", aim.wire)
    Diag.state("RelayMeet", "fitness aim ${aim.wire} tapped")
  }

  fun fitnessOffer(offer: MeetOffer) {
    // Only an offer fitness can handle while FITNESS is current goes to the box.
    if (_conversation.value.current != MeetChapter.FITNESS || MeetFitness.tap(offer) == null) {
      controlled(MeetControl.FitnessOffer, null)
      return
    }
    controlled(MeetControl.FitnessOffer, action(MeetAction.Offer(offer.id), MeetChapter.FITNESS))
    meetStep("fitness_${offer.kind.wire}")
    Diag.state("RelayMeet", "fitness offer ${offer.id} (${offer.kind.wire}) tapped");
  }

  // Picked picture bytes: upload them, then tell the chapter.
  fun fitnessPicked(data: ByteArray?, offer: MeetOffer) {
    val meal = MeetFitness.media(offer)
    // A missing or empty picture, or an offer with no media, cancels the pick.
    if (data == null || data.isEmpty() || meal == null) { fitness { it.cancelled() }; return }
    var accepted = false
    // The moment decides whether it takes a pick for this offer in the current chapter.
    fitness { accepted = it.picked(offer, _conversation.value.current) }
    if (!accepted) return
    // upload gives the shape to send, or null for a picture the box cannot read.
    val shape = MeetFitness.upload(data, meal)
    if (shape == null) {
      // A picture the box cannot read is refused before any upload.
      fitness { it.refused(AttachmentRefusal.BadKind) }
      Diag.i("RelayMeet", "the meal's picture is no picture the box reads (${data.size} bytes)")
      return
    }
    Diag.i("RelayMeet", "the meal's $meal picture goes up as ${shape.mime}, ${data.size} bytes")
    main.launch {
      when (val result = app.conversation.attachments.uploadNow(data, "meal.jpg", shape) { sent, total ->
        main.launch { fitness { it.progressed(sent, total) } }
      }) {
        is AttachmentQueue.ChapterUpload.Sealed -> {
          var told: MeetEvent? = null
          // uploaded returns null when the chapter is over, and then the box is not told.
          fitness { told = it.uploaded(result.id, meal, fitnessCard, _conversation.value.current, now()) }
          meetStep("fitness_photo_sent", offer.kind.wire)
          Diag.i("RelayMeet", "the meal's picture went to the box as ${result.id}${if (told == null) ", the chapter is over: not told" else ""}")
          told?.let { event(it, MeetChapter.FITNESS) }
        }
        is AttachmentQueue.ChapterUpload.Refused -> {
          fitness { it.refused(result.refusal) }
          meetStep("fitness_photo_failed", result.refusal.name.replaceFirstChar { c -> c.lowercase() })
          Diag.i("RelayMeet", "the meal's picture did not upload (${result.refusal})")
        }
      }
    }
  }

  fun fitnessGlassesShot(atMs: Long) {
    var told: MeetEvent? = null
    // glassesShot decides whether a glasses shot is told at this moment in the current chapter.
    fitness { told = it.glassesShot(atMs, _conversation.value.current) }
    val shot = told ?: return
    event(shot, MeetChapter.FITNESS)
    meetStep("fitness_glasses_shot")
  }

  // Uploads a glasses photo through the card's glasses offer, or a stand-in one if the card has none.
  fun fitnessGlassesPhoto(data: ByteArray) {
    // The photo goes through fitnessPicked with the card's first glasses way, so it is checked and
    // uploaded like a picked picture.
    val offer = fitnessCard?.ways?.firstOrNull { it.kind == MeetOffer.Kind.GLASSES }
      ?: MeetOffer("glasses", MeetOffer.Kind.GLASSES)
    fitnessPicked(data, offer)
  }

  // -- People --------------------------------------------------------------------------

  val peopleCard: MeetPeopleCard?
    get() = MeetPeople.card(_board.value)

  // What people showed since it opened.
  val peopleProofs: List<MeetProof>
    get() = reveals.since(MeetChapter.PEOPLE, _board.value.proofItems[MeetChapter.PEOPLE] ?: emptyList())

  private fun openPeople() { _peopleWays.value = MeetPeopleWays() }

  /**
   * Changes a copy, publishes it, and returns what the change returned.
   */
  private fun <T> people(change: (MeetPeopleWays) -> T): T {
    val next = _peopleWays.value.copy()
    val result = change(next)
    _peopleWays.value = next
    return result
  }

  fun peopleOffer(offer: MeetOffer): MeetPeopleWays.Work? {
    // tapped returns the work the screen should do, or null when the offer is not taken now; then
    // only the tap is recorded.
    val work = people { it.tapped(offer, _conversation.value.current, now()) }
    if (work == null) {
      controlled(MeetControl.PeopleOffer, null); return null
    }
    controlled(MeetControl.PeopleOffer, action(MeetAction.Offer(offer.id), MeetChapter.PEOPLE))
    meetStep("people_${offer.kind.wire}")
    Diag.state("RelayMeet", "people offer ${offer.id} (${offer.kind.wire}) tapped")
    return work
  }

  fun peopleDoorClosed(offer: MeetOffer) { people { it.doorClosed(offer) } }

  // Tells the box about every people door the facts show as connected.
  fun peopleSeen(facts: MeetAppsFacts) {
    // seen returns the events to tell; each connected door is told once per event returned.
    for (told in people { it.seen(peopleCard?.ways ?: emptyList(), facts, _conversation.value.current, now()) }) {
      Diag.state("RelayMeet", "people door connected, told the box")
      event(told, MeetChapter.PEOPLE)
    }
  }

    /** Why the last [startSession] failed, empty if the failure gave no message; null when it did not fail. */
    @Volatile var startRefusal: String? = null
        private set


    fun peopleContacts(offer: MeetOffer, sent: Boolean, fault: String?) {
        // contactsSent returns the event to tell the box, or null when nothing is to be told; the
        // journal step is written either way.
        val event = people { ways ->
            ways.contactsSent(offer, sent, fault, _conversation.value.current, now())
        }
        meetStep(step = if (sent) "people_contacts_sent" else "people_contacts_failed")
        Diag.state("RelayMeet", "people contacts ${if (sent) "sent" else "not sent"}${if (event == null) "" else ", told the box"}")
        if (event != null) event(event, MeetChapter.PEOPLE)
    }

    /** Nothing was picked for [offer]; [refusal] says why, when there is a reason. */
    fun peoplePickedNothing(offer: MeetOffer, refusal: String? = null) {
        // The ways note the empty pick for this offer, with the refusal when one was given.
        people { ways -> ways.picked(offer, refusal) }
        if (refusal != null) Diag.state("RelayMeet", "people export refused for ${offer.id}")
    }

    /** Reports how a people export upload went, and tells the box when there is something to tell. */
    fun peopleUploaded(offer: MeetOffer, lands: MeetOffer, upload: String?, fault: String?, uploadFailed: String) {
        // uploaded returns the event to tell, or null; a null upload journals a failed export.
        val event = people { ways ->
            ways.uploaded(offer, lands, upload, fault, uploadFailed, _conversation.value.current, now())
        }
        meetStep(step = if (upload == null) "people_export_failed" else "people_export_sent")
        Diag.state("RelayMeet", "people export for ${lands.id} ${if (upload == null) "did not go" else "went up"}${if (event == null) "" else ", told the box"}")
        if (event != null) event(event, MeetChapter.PEOPLE)
    }

    internal fun meetStep(step: String, outcome: String? = null) {
        // Builds a meeting flow-step record, adding the outcome only when one is given.
        val values = mutableMapOf<String, AppAct.Value>(
            "flow" to AppAct.Value.Id("meeting"),
            "step" to AppAct.Value.Id(step),
        )
        if (outcome != null) values["outcome"] = AppAct.Value.Id(outcome)
        journal(AppAct(AppAct.Kind.FLOW_STEP, now(), values))
    }

    fun planConnected(vendor: String) {
        // Each plan vendor is told to SMARTER once.
        if (vendor in _plansTold.value)
            return
        _plansTold.value += vendor
        event(MeetEvent.PlanConnected(vendor), MeetChapter.SMARTER)
    }

    /**
     * Starts a session by sending each start frame with its body in turn and returns the session
     * id, or null; startRefusal is set when the start was refused or the link is offline.
     */
    suspend fun startSession(computer: String, text: String? = null): String? {
        startRefusal = null
        val send = app.conversation.boxRequest
        if (send == null) {
            startRefusal = "Your AI is offline."
            return null
        }
        try {
            var sessionId: String? = null
            // zip pairs each frame with its body and stops at the shorter list; each send waits
            // with a limit of 30_000.
            for ((frame, body) in MeetAgents.START_FRAMES.zip(MeetAgents.start(computer, null, text))) {
                val reply = send(frame, body, 30_000)
                if (frame == "session.command")
                    // The session id is read only from the session.command reply.
                    sessionId = MeetAgents.opened(reply)
            }
            // A start where no reply gave an id returns null with startRefusal still null.
            if (sessionId == null) return null
            _startedSession.value = sessionId
            event(MeetEvent.SessionStarted(sessionId), MeetChapter.AGENTS)
            return sessionId
        } catch (e: Exception) {
            Diag.w("RelayMeet", "Start one was refused: ${e.message}")
            // An exception with no message leaves an empty refusal, which tells a failed start
            // apart from one that did not fail.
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
            // The link is opened only while the app is in front, as an intent restricted to the
            // package set below.
            if (url != null && Telemetry.isForeground()) {
                // startActivity throws when no app can take the intent, so a package that is not
                // installed is reported as not opened.
                val opened = try {
                    app.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        .setPackage("com.spotify.music")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    true
                } catch (e: Exception) {
                    false
                }
                Diag.i("RelayMeet", "Spotify ${if (opened) "opened" else "is not on this phone"}")
                // The need counts as handled whether or not the app opened, and the box is told
                // which.
                _board.value = _board.value.handled(need.chapter)
                event(MeetEvent.SpotifyOpened(opened), need.chapter)
                return
            }
            Diag.i("RelayMeet", "open_spotify with ${if (url == null) "no Spotify link" else "Relay not in front"}")
            // Without a link or with the app not in front, the box is told the app did not open
            // and the need is not marked handled.
            event(MeetEvent.SpotifyOpened(false), need.chapter)
        }
    }
}

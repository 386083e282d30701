package glass.relay.app.conversation

import android.os.Handler
import android.os.Looper
import glass.relay.app.BuildConfig
import glass.relay.app.RelayApplication
import glass.relay.app.RelayPrefs
import glass.relay.app.attach.AttachmentQueue
import glass.relay.app.goals.ScoresWidget
import glass.relay.app.openlink.LinkOpener
import glass.relay.app.sound.SoundPlayer
import glass.relay.app.steer.SteerFront
import glass.relay.app.steer.SteerGlue
import glass.relay.app.steer.SteerOverlayState
import glass.relay.app.telemetry.Diag
import glass.relay.app.ui.GrowthActions
import glass.relay.app.ui.NotesActions
import glass.relay.app.voice.AnswerSpeaker
import glass.relay.app.voice.AudioOutputs
import glass.relay.app.voice.HeadsetRoute
import glass.relay.app.voice.MediaStoreShelf
import glass.relay.app.voice.PhoneDictation
import glass.relay.app.voice.PhoneMicrophone
import glass.relay.app.voice.PhoneSpeaker
import glass.relay.app.voice.VoiceService
import glass.relay.bridge.attach.Attachment
import glass.relay.bridge.attach.AttachmentKind
import glass.relay.bridge.attach.AttachmentStateFrame
import glass.relay.bridge.attach.ChunkSource
import glass.relay.bridge.attach.LinkRequests
import glass.relay.bridge.attach.LinkUpload
import glass.relay.bridge.attach.UploadFrames
import glass.relay.bridge.conversation.ApprovalDecision
import glass.relay.bridge.conversation.CardLine
import glass.relay.bridge.conversation.CardPress
import glass.relay.bridge.conversation.Composed
import glass.relay.bridge.conversation.ConversationSession
import glass.relay.bridge.conversation.ConversationState
import glass.relay.bridge.conversation.QuietSwitch
import glass.relay.bridge.conversation.SecretText
import glass.relay.bridge.conversation.SilentMode
import glass.relay.bridge.conversation.TalkState
import glass.relay.bridge.day.DaySession
import glass.relay.bridge.day.RecordedDay
import glass.relay.bridge.diagnostics.AppJournal
import glass.relay.bridge.door.BoxResult
import glass.relay.bridge.door.DoorFailure
import glass.relay.bridge.feed.DoneWire
import glass.relay.bridge.feed.FeedFault
import glass.relay.bridge.feed.FeedItem
import glass.relay.bridge.feed.FeedPage
import glass.relay.bridge.feed.FeedRead
import glass.relay.bridge.feed.FeedSession
import glass.relay.bridge.feed.FeedWire
import glass.relay.bridge.finance.FinanceCommand
import glass.relay.bridge.finance.FinanceResult
import glass.relay.bridge.finance.FinanceSession
import glass.relay.bridge.fitness.FitnessCommand
import glass.relay.bridge.fitness.FitnessResult
import glass.relay.bridge.fitness.FitnessSession
import glass.relay.bridge.glasses.AIGlassesLink
import glass.relay.bridge.glasses.GlassesCameraRequest
import glass.relay.bridge.glasses.GlassesPhotoUpload
import glass.relay.bridge.goals.GoalsSession
import glass.relay.bridge.goals.GrowthCommand
import glass.relay.bridge.goals.GrowthResult
import glass.relay.bridge.goals.LoopCommand
import glass.relay.bridge.goals.LoopResult
import glass.relay.bridge.goals.LoopTodayMove
import glass.relay.bridge.jobs.JobsSession
import glass.relay.bridge.jobs.JobsState
import glass.relay.bridge.jobs.SessionRequest
import glass.relay.bridge.life.AutomationRow
import glass.relay.bridge.life.LifeSession
import glass.relay.bridge.life.Project
import glass.relay.bridge.life.ScratchpadCommand
import glass.relay.bridge.life.StoreListing
import glass.relay.bridge.life.StoreQuery
import glass.relay.bridge.link.AppLink
import glass.relay.bridge.link.LinkConfig
import glass.relay.bridge.link.LinkScheduler
import glass.relay.bridge.link.RelayEnvelope
import glass.relay.bridge.link.RelaydLink
import glass.relay.bridge.link.SystemLinkScheduler
import glass.relay.bridge.location.LocationAnswerer
import glass.relay.bridge.meet.MeetChapter
import glass.relay.bridge.meet.MeetEvent
import glass.relay.bridge.meet.MeetWire
import glass.relay.bridge.nav.NavAnswerer
import glass.relay.bridge.openlink.OpenLinkAnswerer
import glass.relay.bridge.people.CallPlace
import glass.relay.bridge.people.CallPlaced
import glass.relay.bridge.people.ExportKind
import glass.relay.bridge.people.MobileNumberOutcome
import glass.relay.bridge.people.NumberProposal
import glass.relay.bridge.people.NumberProposalAccount
import glass.relay.bridge.people.PeopleSession
import glass.relay.bridge.people.PersonPut
import glass.relay.bridge.shell.ShellHold
import glass.relay.bridge.steer.SteerAnswerer
import glass.relay.bridge.steer.SteerRoute
import glass.relay.bridge.steer.SteerRoutes
import glass.relay.bridge.ui.AppView
import glass.relay.bridge.voice.AnswerArchive
import glass.relay.bridge.voice.ConversationDevice
import glass.relay.bridge.voice.ConversationIdle
import glass.relay.bridge.voice.MicChunk
import glass.relay.bridge.voice.MicrophoneAccepted
import glass.relay.bridge.voice.PhoneRoute
import glass.relay.bridge.voice.SpeakerRefusal
import glass.relay.bridge.voice.VoiceCall
import glass.relay.bridge.voice.VoiceCallState
import glass.relay.bridge.voice.VoiceMicrophone
import glass.relay.bridge.voice.VoiceSpeaker
import glass.relay.bridge.wake.BoxTold
import glass.relay.bridge.work.WorkAct
import glass.relay.bridge.work.WorkLinkFailure
import glass.relay.bridge.work.WorkPeek
import glass.relay.bridge.work.WorkResult
import glass.relay.bridge.work.WorkSession
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom
import java.util.Locale
import java.util.concurrent.Executors
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The conversation with the box, as the screens see it.
 *
 * Builds the bridge's sessions on the app's link each time the link is (re)built, and tears them
 * down when it goes: the chat, the voice call, the day, life, people, goals, jobs, work, feed,
 * finance and fitness, and the answerers the box asks things of (steering, links, directions,
 * location) and the glasses' word to the box. Each session's state is kept here as a flow that
 * outlives the session, and every action goes to the session that owns it; with no link an
 * action does nothing.
 */
class ConversationHub(val app: RelayApplication) : AppLink.User {

    /** The main thread, for the watches that look again after a while. */
    val mainThread = Handler(Looper.getMainLooper())

    // Every session's work runs back to back on this one thread.
    private val worker = Executors.newSingleThreadExecutor { r -> Thread(r, "relay-hub").apply { isDaemon = true } }
    private val post: (() -> Unit) -> Unit = { block -> worker.execute(block) }
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val prefs: RelayPrefs get() = RelayPrefs(app)
    private val journal = AppJournal.shared

    /** The clock and timers of the transcript while no link is built. */
    private val idleScheduler = SystemLinkScheduler()

    /** The link every session rides. */
    val link: AppLink get() = app.appLink

    /** The shell's tabs and pushed screens. */
    val shell = ShellHold()

    /** Files picked for the chat, and the uploads that carry them. */
    val attachments = AttachmentQueue(app, scope)

    /** The phone's microphone, which also carries the level shown while talking. */
    val microphone = PhoneMicrophone(app)

    private val store = FileConversationStore(File(app.filesDir, "conversation.json"))
    private val archive = AnswerArchive(MediaStoreShelf(app), log = ::log)
    private val quietSwitch = QuietSwitch(prefs.quiet)

    // The sessions of the link that is built now; null while there is none.
    @Volatile private var chat: ConversationSession = chatOn(null, idleScheduler)
    @Volatile private var call: VoiceCall? = null
    @Volatile private var daySession: DaySession? = null
    @Volatile private var lifeSession: LifeSession? = null
    @Volatile private var peopleSession: PeopleSession? = null
    @Volatile private var goalsSession: GoalsSession? = null
    @Volatile private var jobsSession: JobsSession? = null
    @Volatile private var workSession: WorkSession? = null
    @Volatile private var feedSession: FeedSession? = null
    @Volatile private var financeSession: FinanceSession? = null
    @Volatile private var fitnessSession: FitnessSession? = null
    @Volatile private var requests: LinkRequests? = null
    @Volatile private var steer: SteerAnswerer? = null
    @Volatile private var listeners: List<RelaydLink.Listener> = emptyList()
    @Volatile private var built: RelaydLink? = null

    /** The box's ears for the wake name, the quiet switch and the glasses; null with no link. */
    @Volatile var boxTold: BoxTold? = null
        private set

    /** Where the live conversation's microphone is. */
    @Volatile internal var voiceDevice: ConversationDevice = ConversationDevice.PhoneRoute

    /** What keeps the conversation open besides talking in it. */
    private val holds = LinkedHashSet<ConversationIdle.Hold>()

    private val _state = MutableStateFlow(chat.state)
    val state: StateFlow<ConversationState> = _state

    private val _voice = MutableStateFlow(VoiceCallState())
    val voice: StateFlow<VoiceCallState> = _voice

    private val _day = MutableStateFlow(DaySession.State())
    val day: StateFlow<DaySession.State> = _day

    private val _life = MutableStateFlow(LifeSession.State())
    val life: StateFlow<LifeSession.State> = _life

    private val _people = MutableStateFlow(PeopleSession.State())
    val people: StateFlow<PeopleSession.State> = _people

    private val _goals = MutableStateFlow(GoalsSession.State())
    val goals: StateFlow<GoalsSession.State> = _goals

    private val _jobs = MutableStateFlow(JobsState())
    val jobs: StateFlow<JobsState> = _jobs

    private val _work = MutableStateFlow(WorkSession.State())
    val work: StateFlow<WorkSession.State> = _work

    private val _feed = MutableStateFlow(FeedSession.State())
    val feed: StateFlow<FeedSession.State> = _feed

    private val _finance = MutableStateFlow(FinanceSession.State())
    val finance: StateFlow<FinanceSession.State> = _finance

    private val _fitness = MutableStateFlow(FitnessSession.State())
    val fitness: StateFlow<FitnessSession.State> = _fitness

    private val _talk = MutableStateFlow(TalkState())
    val talk: StateFlow<TalkState> = _talk

    /** The quiet switch, and whether an answer was kept while it was on. */
    val quiet: StateFlow<QuietSwitch.State> = quietSwitch.state

    private val _answersOnSpeaker = MutableStateFlow(prefs.answersOnSpeaker)
    val answersOnSpeaker: StateFlow<Boolean> = _answersOnSpeaker

    private val _keepingAnswers = MutableStateFlow(prefs.keepAnswers)
    val keepingAnswers: StateFlow<Boolean> = _keepingAnswers

    private val _speakerRefusal = MutableStateFlow<SpeakerRefusal?>(null)
    val speakerRefusal: StateFlow<SpeakerRefusal?> = _speakerRefusal

    /** Whether this install has a box to talk to. */
    val hasBox: Boolean get() = app.boxes.pairing.canDial

    /** A request to the box that waits for its answer; null while there is no link. */
    val boxRequest: (suspend (String, JSONObject, Long) -> JSONObject)?
        get() = requests?.let { RequestForwarder(it)::invoke }

    /** The growth screens' ask, command and picture upload. */
    val growthActions = GrowthActions(AskForGrowthAction(this), RunGrowthAction(this), PhotoUploader(this)::invoke)

    /** What the notes and reminders screens do. */
    val notesActions = NotesActions(
        addReminder = { text -> daySession?.addReminder(text) },
        setReminderDone = { reminder, done -> daySession?.setReminderDone(reminder, done) },
        removeReminder = { reminder -> daySession?.removeReminder(reminder) },
        doReminder = { reminder -> daySession?.doReminder(reminder) },
        addNote = { title, body -> daySession?.addNote(title, body) },
        editNote = { note, title, body, kind, subject -> daySession?.editNote(note, title, body, kind, subject) },
        pinNote = { note, pinned -> daySession?.pinNote(note, pinned) },
        removeNote = { note -> daySession?.removeNote(note) },
    )

    /** Steering's main-thread tasks. */
    private val mainSteer = object : SteerAnswerer.Main {
        override fun post(task: () -> Unit) {
            mainThread.post(task)
        }

        override fun later(delayMs: Long, task: () -> Unit) {
            mainThread.postDelayed(task, delayMs)
        }
    }

    /** Keeps the box's voice, language and personality, and its receipts for attachments. */
    private val boxWatch = object : RelaydLink.Listener {
        override fun onFrame(envelope: RelayEnvelope) {
            when (envelope.type) {
                TalkState.STATE -> TalkState.decode(envelope)?.let { _talk.value = it }
                UploadFrames.ATTACH_STATE -> AttachmentStateFrame.decode(envelope.payload)?.let(attachments::apply)
            }
        }
    }

    init {
        archive.isOn = prefs.keepAnswers
        // The box hears of every change to the glasses, whichever link is built then.
        scope.launch { app.glasses.status.collect(BoxTellingCollector(this@ConversationHub)) }
        link.add(this)
    }

    // ---- The link ---------------------------------------------------------------------------------

    /** The app came to the front: keep the link up while it is. */
    fun start() {
        link.hold(AppLink.Hold.Front)
    }

    /** The app left the front. */
    fun stop() {
        link.release(AppLink.Hold.Front)
    }

    override fun attached(link: RelaydLink, scheduler: LinkScheduler, config: LinkConfig) {
        built = link
        val later: (Long, () -> Unit) -> Unit = { ms, task -> scheduler.schedule(ms, task) }
        val asks = LinkRequests { type, payload -> link.send(type, payload) }
        val request: suspend (String, JSONObject, Long) -> JSONObject = RequestForwarder(asks)::invoke
        requests = asks
        attachments.request = { type, body, waitMs -> forwardBoxRequest(asks, type, body, waitMs) }

        swapChat(link, scheduler)

        val voiceCall = VoiceCall(
            link, scheduler, post,
            lastLine = { chat.state.lines.lastOrNull()?.id },
            onCut = { since -> chat.cutLastAnswer(since) },
            onHeard = { text -> chat.heard(text) },
            log = ::log,
            translationAudio = TranslationAudioSource(this),
            talkOver = { prefs.talkOver },
            answerSpeaker = { AnswerSpeaker(app, SpeakerWantedProbe(this), archive) },
            holds = { synchronized(holds) { holds.toSet() } },
            onKept = VoiceCallAnswerKept(quietSwitch),
        )
        voiceCall.onChange = { voiceChanged(it) }
        voiceCall.setSilent(quietSwitch.on)
        call = voiceCall

        val player = SoundPlayer(app)
        val days = DaySession(
            link, post, ::log,
            player = player,
            streamDir = File(app.cacheDir, "sound"),
            silent = { SilentMode(quietSwitch.on) },
            later = later,
        )
        player.controls = PostedSoundControls(post, days.sounds)
        days.onChange = { _day.value = it }
        daySession = days

        val lives = LifeSession(link, post, ::log, request = request, launch = { block -> scope.launch { runLifeHalfBlock(block) } })
        lives.onChange = { _life.value = it }
        lifeSession = lives

        val folks = PeopleSession(link, post, ::log, later, request)
        folks.onChange = { _people.value = it }
        peopleSession = folks

        // Each loop.state frame also refreshes the Scores widget's snapshot.
        val aims = GoalsSession(link, post, ::log, { ScoresWidget.apply(app, it) }, later = later)
        aims.onChange = { _goals.value = it }
        goalsSession = aims

        val agents = JobsSession(link, scheduler, post, ::log)
        agents.onChange = { _jobs.value = it }
        jobsSession = agents

        val works = WorkSession(link, scheduler, post, ::log)
        works.onChange = { _work.value = it }
        works.onOpened = { loadWork() }
        workSession = works

        val feeds = FeedSession(link, post, ::log)
        feeds.onChange = { next ->
            val reread = next.reread != _feed.value.reread
            _feed.value = next
            if (reread) loadFeed()
        }
        feeds.onOpened = { loadFeed() }
        feedSession = feeds

        val money = FinanceSession(link, post, ::log, later, trading = BuildConfig.TRADING)
        money.onChange = { _finance.value = it }
        financeSession = money

        val body = FitnessSession(link, post, ::log, later)
        body.onChange = { _fitness.value = it }
        fitnessSession = body

        val steering = SteerAnswerer(SteerGlue(app), mainSteer, record = { act -> log("steer: ${act.name} ${act.outcome}") }, log = ::log)
        steering.attach { type, payload -> link.send(type, payload) }
        SteerOverlayState.onStop = SteerStopAction(steering)
        SteerFront.onLeft = SteerLeftFront(steering)
        steer = steering

        val told = BoxTold(
            send = { type, payload -> link.send(type, payload) },
            clock = MillisClock,
            quiet = { quietSwitch.on },
            phrase = { prefs.agentName },
            theirs = { prefs.agentNameChosen },
            log = ::log,
            glasses = { app.glasses.status.value },
        )
        boxTold = told

        val hand = LinkOpener(app)
        listeners = listOf(
            asks, steering, told, boxWatch,
            OpenLinkAnswerer(link, hand, ::log, AppActRecorder(journal)),
            NavAnswerer(link, hand, { _talk.value.language }, ::log, AppActLogger(journal)),
            LocationAnswerer(link, PhoneLocateAction(app.phoneLocator), ::log),
            // The box's camera asks go to the glasses' camera; the answer rides the same link.
            object : RelaydLink.Listener {
                override fun onFrame(envelope: RelayEnvelope) {
                    val request = GlassesCameraRequest.decode(envelope) ?: return
                    app.glassesCamera.ask(request) { type, payload -> link.send(type, payload) != null }
                }
            },
        )
        for (l in listeners) link.addListener(l)
        // The box is told about the wake name and the glasses on the next open, or now if it is open.
        told.onState(link.currentState)
        voiceCall.attach()
        days.attach()
        lives.attach()
        folks.attach()
        aims.attach()
        agents.attach()
        works.attach()
        feeds.attach()
        money.attach()
        body.attach()
    }

    override fun detached() {
        val gone = built ?: return
        built = null
        for (l in listeners) gone.removeListener(l)
        listeners = emptyList()
        steer?.detach()
        steer = null
        SteerOverlayState.onStop = null
        SteerFront.onLeft = null
        boxTold = null
        requests = null
        attachments.request = null
        call?.detach()
        call = null
        daySession?.detach(); daySession = null
        lifeSession?.detach(); lifeSession = null
        peopleSession?.detach(); peopleSession = null
        goalsSession?.detach(); goalsSession = null
        jobsSession?.detach(); jobsSession = null
        workSession?.let { it.detach(); it.unlinked() }; workSession = null
        feedSession?.detach(); feedSession = null
        financeSession?.detach(); financeSession = null
        fitnessSession?.detach(); fitnessSession = null
        swapChat(null, idleScheduler)
    }

    /**
     * Hands the transcript to a session on [link]. The old session saves what it holds first, and
     * the new one reads it back; a swap overtaken by another link change is dropped.
     */
    private fun swapChat(link: RelaydLink?, scheduler: LinkScheduler) {
        post {
            val old = chat
            old.onChange = null
            old.onOpenUrl = null
            // Its save is queued behind this block, and the new session is made behind that.
            old.detach()
            post {
                if (link !== built) return@post
                val next = chatOn(link, scheduler)
                chat = next
                _state.value = next.state
                next.attach()
            }
        }
    }

    private fun chatOn(link: RelaydLink?, scheduler: LinkScheduler): ConversationSession =
        ConversationSession(link, scheduler, post, store, ::log).also { session ->
            session.onChange = { _state.value = it }
            session.numberAccount = { numberAccount() }
            session.onOpenUrl = { url -> LinkOpener(app).open(url) { ok -> if (!ok) log("conversation: the card's link did not open") } }
        }

    private fun log(line: String) {
        Diag.i(TAG, line)
    }

    // ---- The chat ---------------------------------------------------------------------------------

    /** Sends typed or spoken words. */
    fun send(text: String): Composed = chat.send(text)

    /** Sends the words together with the files staged in [attachments]. */
    fun sendWithAttachments(text: String): Composed {
        val staged = attachments.commit()
        return chat.post(text, staged) { seal -> attachments.sealed(staged.map(Attachment::id), seal) }
    }

    /** Words typed into a notification's reply. */
    fun sendFromNotification(text: String) {
        send(text)
    }

    /** Answers a card in the chat. */
    fun answer(cardId: String, press: CardPress) = chat.answer(cardId, press)

    /** Answers a card shown in the feed rather than in the chat. */
    fun answerFeedCard(card: CardLine, press: CardPress, item: FeedItem?) =
        chat.answer(card.id, press, held = card, item = item)

    /** Sets or clears the wearer's reaction on a line. */
    fun react(lineId: String, emoji: String) = chat.react(lineId, emoji)

    fun copiedHandoff() = chat.copiedHandoff()

    fun copiedReplyValue(line: String) = chat.copiedReplyValue(line)

    /** The decision on a pending approval. */
    fun answerApproval(id: String, decision: ApprovalDecision) = chat.answerApproval(id, decision)

    /** Answers the sign-in sheet with what was typed into it. */
    fun provideSecret(id: String, values: Map<String, SecretText>) = chat.provideSecret(id, values)

    fun declineSecret(id: String) = chat.declineSecret(id)

    /** Declines a proposed number, if it is still unanswered, and closes its sheet. */
    fun declineNumber(requestID: String) = chat.declineNumber(requestID)

    fun closeNumber(requestID: String) = chat.closeNumber(requestID)

    /** Saves a number the box proposed as the wearer's own, and tells the box how it went. */
    suspend fun saveProposedNumber(proposal: NumberProposal, words: (MobileNumberOutcome) -> String): MobileNumberOutcome {
        // One answer per proposal: a proposal already declined or saved gets no second reply.
        val claimed = chat.claimNumber(proposal.requestID)
        val outcome = withContext(Dispatchers.IO) { app.ownNumber.write(proposal.number, Locale.getDefault().country.takeIf { it.isNotEmpty() }) }
        if (claimed) chat.numberSaved(proposal.requestID, outcome, words(outcome))
        return outcome
    }

    private fun numberAccount(): NumberProposalAccount =
        if (app.account.state.session != null) NumberProposalAccount.SignedIn else NumberProposalAccount.SignedOut

    /** Tells the meeting what the glasses saw, with the picture when there is one. */
    fun tell(event: MeetEvent, jpeg: ByteArray?) {
        scope.launch {
            val shape = jpeg?.let(GlassesPhotoUpload::shape)
            val reference = if (jpeg != null && shape != null && GlassesPhotoUpload.carries(event)) {
                when (val upload = attachments.uploadNow(jpeg, "glasses.jpg", shape) { _, _ -> }) {
                    is AttachmentQueue.ChapterUpload.Sealed -> upload.id
                    is AttachmentQueue.ChapterUpload.Refused -> null
                }
            } else {
                null
            }
            built?.send("meet.event", MeetWire.event(MeetChapter.GLASSES, GlassesPhotoUpload.told(event, reference)))
        }
    }

    /** A steer notification was tapped: open the place it names. */
    fun steerAsked(route: SteerRoute) {
        val place = SteerRoutes.resolve(route) ?: return
        mainThread.post { SteerGlue(app).open(place) }
    }

    // ---- Quiet, talk and answers -------------------------------------------------------------------

    fun setQuiet(on: Boolean) {
        prefs.quiet = on
        quietSwitch.set(on)
        call?.setSilent(on)
        boxTold?.sendSilent()
    }

    /** Chooses the personality; false when there is no link to say it on. */
    fun setPersonality(id: String): Boolean {
        val (next, payload) = _talk.value.choosing(id)
        built?.send(TalkState.SET, payload) ?: return false
        _talk.value = next
        return true
    }

    fun setTalkLanguage(tag: String) {
        val (next, payload) = _talk.value.choosingLanguage(tag)
        built?.send(TalkState.SET, payload) ?: return
        _talk.value = next
    }

    fun setTalkVoice(id: String) {
        val (next, payload) = _talk.value.choosingVoice(id)
        built?.send(TalkState.SET, payload) ?: return
        _talk.value = next
    }

    fun setAnswersOnSpeaker(on: Boolean) {
        prefs.answersOnSpeaker = on
        _answersOnSpeaker.value = on
        if (!on) _speakerRefusal.value = null
    }

    fun setKeepingAnswers(on: Boolean) {
        prefs.keepAnswers = on
        archive.isOn = on
        _keepingAnswers.value = on
    }

    fun keptAnswerCount(): Int = archive.kept().size

    fun clearKeptAnswers() = archive.removeAll()

    /** Whether an answer should play on the loudspeaker. */
    fun speakerWanted(): Boolean = call?.wantsSpeaker(_answersOnSpeaker.value) ?: _answersOnSpeaker.value

    /** Whether no glasses are there to hear an answer. */
    val nobodyHears: Boolean get() = !app.glasses.status.value.connected

    /** The wearer gave consent: the box may now hear the wake name. */
    fun consentGranted() {
        boxTold?.consentGranted()
    }

    /** The wake names the box was told lately. */
    fun wakeNamesToldRecently(): List<String> = boxTold?.toldRecently() ?: emptyList()

    // ---- Voice ------------------------------------------------------------------------------------

    private fun voiceChanged(next: VoiceCallState) {
        val was = _voice.value.session.active
        _voice.value = next
        daySession?.sounds?.conversation(next.open, next.speaking)
        if (next.session.active && !was) {
            link.hold(AppLink.Hold.Voice)
            VoiceService.start(app, prefs.agentName ?: "Relay")
        } else if (!next.session.active && was) {
            link.release(AppLink.Hold.Voice)
            VoiceService.stop(app)
        }
        VoiceService.muted(app, next.muted)
    }

    /** Opens the conversation on whichever device should carry it. */
    fun openVoice() = openVoice(emptyList(), false, "")

    /** The wake word was heard: open with what was said ahead of it. */
    fun openVoiceFromWake(ahead: List<ShortArray>) {
        if (!SilentMode(quietSwitch.on).allows(SilentMode.Act.WakeWord)) return
        openVoice(ahead.map(::chunkOf), true, prefs.agentName.orEmpty())
    }

    private fun openVoice(ahead: List<MicChunk>, byWake: Boolean, wakePhrase: String) {
        val held = call ?: return
        if (glassesComing()) {
            // The glasses are on their way: show the conversation and wait a little for them.
            held.awaitDevice(byWake)
            mainThread.postDelayed(
                OpenVoiceWait(held, this, System.currentTimeMillis() + PhoneRoute.GLASSES_WAIT_MS, ahead, byWake, wakePhrase),
                250,
            )
            return
        }
        openOnDevice(held, ahead, byWake, wakePhrase)
    }

    /** Opens [held] on the device that carries the conversation now. */
    fun openOnDevice(held: VoiceCall, ahead: List<MicChunk>, byWake: Boolean, wakePhrase: String) {
        val device = conversationDevice()
        voiceDevice = device
        val (mic, speaker) = if (device == ConversationDevice.Glasses) {
            glassesAudio(prefs.glassesName)
        } else {
            phoneAudio(device)
        }
        val headset = if (device == ConversationDevice.Glasses) mic else null
        val dictation = PhoneDictation(app, DictationLevelMeter(microphone), headset)
        held.open(MeasuringMicrophone(mic, this), speaker, dictation, ahead, byWake, wakePhrase.ifEmpty { null })
        if (device == ConversationDevice.PhoneItself) mainThread.postDelayed(GlassesWatch(held, this), 250)
    }

    /** The device that would carry the conversation if it opened now. */
    internal fun conversationDevice(): ConversationDevice {
        val glasses = app.glasses.status.value
        return PhoneRoute.conversation(
            glassesConnected = glasses.connected,
            glassesWorn = glasses.worn,
            transportIsPhone = phoneTransport(),
            output = AudioOutputs.current(app, inCall = false),
            pairedGlasses = prefs.glassesName,
        )
    }

    /** Whether paired glasses are connecting and the conversation should wait for them. */
    fun glassesComing(): Boolean {
        val glasses = app.glasses.status.value
        return PhoneRoute.waitsForGlasses(
            glassesConnecting = glasses.link == AIGlassesLink.Connecting,
            paired = prefs.glassesName != null,
            transportIsPhone = phoneTransport(),
            output = AudioOutputs.current(app, inCall = false),
            pairedGlasses = prefs.glassesName,
        )
    }

    private fun phoneTransport(): Boolean = prefs.phoneOnly || prefs.talkOnThisPhone

    /** The glasses' microphone and the speaker that plays into them. */
    internal fun glassesAudio(name: String?): Pair<VoiceMicrophone, VoiceSpeaker> {
        val mic = PhoneMicrophone(app).apply { headset = HeadsetRoute(app) { name.orEmpty() } }
        val speaker = PhoneSpeaker(
            app, MicrophoneAccepted.Glasses, name,
            onSpeaker = SpeakerWantedProbe(this),
            archive = archive,
            onRefusal = { _speakerRefusal.value = it },
        )
        return mic to speaker
    }

    private fun phoneAudio(device: ConversationDevice): Pair<VoiceMicrophone, VoiceSpeaker> {
        microphone.headset = null
        microphone.phoneItself = device == ConversationDevice.PhoneItself
        val speaker = PhoneSpeaker(
            app, device.phoneMicrophone ?: MicrophoneAccepted.ThisPhone, prefs.glassesName,
            onSpeaker = SpeakerWantedProbe(this),
            archive = archive,
            onRefusal = { _speakerRefusal.value = it },
        )
        return microphone to speaker
    }

    /** The microphone and speaker a translation is heard and played with. */
    internal fun translationAudio(): Pair<VoiceMicrophone, VoiceSpeaker> =
        if (conversationDevice() == ConversationDevice.Glasses) glassesAudio(prefs.glassesName) else phoneAudio(ConversationDevice.PhoneRoute)

    fun endVoice() {
        call?.end()
    }

    fun muteVoice(on: Boolean) {
        call?.setMuted(on)
    }

    fun minimiseVoice() {
        call?.minimise()
    }

    /** Stops the answer that is playing, so the next thing can begin. */
    fun cutForMovingOn() {
        call?.cutForMovingOn()
    }

    /** A phone call or another app took the audio. */
    fun audioTaken(callExpected: Boolean) {
        call?.audioTaken(callExpected)
    }

    fun audioGivenBack() {
        call?.audioGivenBack()
    }

    /** Takes the closing words of the last turn off the screen. */
    fun dismissVoiceNotice() {
        call?.dismissEndSentence()
    }

    /** The microphone permission was refused. */
    fun voiceRefused() {
        call?.refused()
    }

    /** The name screen is recording: nothing is heard while it holds. */
    fun pauseVoiceForName(screen: String, holding: Boolean) {
        call?.pauseListening(holding)
    }

    fun setTranslating(on: Boolean, theirs: String) {
        call?.setTranslating(on, theirs)
    }

    /** Something besides talking keeps the conversation open, or stops keeping it. */
    internal fun setConversationHold(hold: ConversationIdle.Hold, on: Boolean) {
        synchronized(holds) { if (on) holds.add(hold) else holds.remove(hold) }
    }

    // ---- The day ----------------------------------------------------------------------------------

    fun askForDay(date: String) {
        daySession?.ask(date)
    }

    fun leaveDay() {
        daySession?.leave()
    }

    fun askForCalendar(from: String, to: String) {
        daySession?.askForCalendar(from, to)
    }

    fun leaveCalendar() {
        daySession?.leaveCalendar()
    }

    fun playMoment(moment: RecordedDay.Moment) {
        daySession?.play(moment)
    }

    fun decideProposal(proposal: RecordedDay.Proposal, decision: RecordedDay.Decision) {
        daySession?.decide(proposal, decision)
    }

    // ---- Goals ------------------------------------------------------------------------------------

    fun askForGoals() {
        goalsSession?.ask()
    }

    fun retryLoop() {
        goalsSession?.retry()
    }

    fun turnOnLoop() {
        goalsSession?.turnOn()
    }

    fun turnOffLoop() {
        goalsSession?.turn(false)
    }

    fun markMove(move: LoopTodayMove) {
        goalsSession?.mark(move)
    }

    /** Runs a Loop command; [onFailure] hears the failure, or null once it worked. */
    fun runLoop(command: LoopCommand, onFailure: (LoopResult.Failure) -> Unit) {
        val done = orNone(onFailure)
        goalsSession?.run(command, done) ?: done(LoopResult.Failure.NotConnected)
    }

    fun runGrowth(command: GrowthCommand, done: (GrowthResult) -> Unit) {
        goalsSession?.runGrowth(command, done) ?: done(GrowthResult.unanswered("", command.verb, false))
    }

    fun askForGrowth() {
        goalsSession?.askForGrowth()
    }

    // ---- Life -------------------------------------------------------------------------------------

    fun askForProjects(archived: Boolean) {
        lifeSession?.askForProjects(archived)
    }

    fun openProject(project: Project) {
        lifeSession?.openProject(project)
    }

    fun askForAutomations() {
        lifeSession?.askForAutomations()
    }

    fun toggleAutomation(row: AutomationRow) {
        lifeSession?.toggleAutomation(row)
    }

    fun clearAutomationNotice() {
        lifeSession?.clearAutomationNotice()
    }

    fun askForScratchpads() {
        lifeSession?.askForScratchpads()
    }

    fun scratchpad(command: ScratchpadCommand, id: String) {
        lifeSession?.scratchpad(command, id)
    }

    fun askForStore(query: StoreQuery) {
        lifeSession?.askForStore(query)
    }

    fun install(listing: StoreListing) {
        lifeSession?.install(listing)
    }

    fun answerInstall(approved: Boolean) {
        lifeSession?.answerInstall(approved)
    }

    fun removeApp(id: String) {
        lifeSession?.removeApp(id)
    }

    fun openWorkshop() {
        lifeSession?.openWorkshop()
    }

    fun closeWorkshop() {
        lifeSession?.closeWorkshop()
    }

    fun writeApp(brief: String) {
        lifeSession?.write(brief)
    }

    fun clearLifeNotices() {
        lifeSession?.clearNotices()
    }

    fun showingApp(id: String) {
        lifeSession?.showing(id)
    }

    fun leftApp(id: String) {
        lifeSession?.left(id)
    }

    fun answerAppView(option: AppView.Option, note: String) {
        lifeSession?.answerView(option, note)
    }

    /** The screen the box asked to show has been shown. */
    fun tookShown() {
        lifeSession?.tookShown()
    }

    /** The shell opened the app the box asked to show. */
    fun tookOpening() {
        lifeSession?.tookOpening()
    }

    // ---- People -----------------------------------------------------------------------------------

    fun refreshPeople() {
        peopleSession?.refresh()
    }

    fun morePeople() {
        peopleSession?.more()
    }

    fun searchPeople(query: String) {
        peopleSession?.search(query)
    }

    fun clearPeopleSearch() {
        peopleSession?.clearSearch()
    }

    fun openPerson(id: String) {
        peopleSession?.open(id)
    }

    fun putPerson(change: PersonPut) {
        peopleSession?.put(change)
    }

    fun mergePeople(keep: String, gone: String) {
        peopleSession?.merge(keep, gone)
    }

    fun confirmPerson(interaction: String, yes: Boolean) {
        peopleSession?.confirm(interaction, yes)
    }

    fun seenCall(id: String) {
        peopleSession?.seen(id)
    }

    fun placeCall(kind: CallPlace.Kind, to: String?, purpose: String, person: String?, done: (CallPlaced) -> Unit) {
        peopleSession?.place(kind, to, purpose, person, done)
    }

    fun askScreenNote() {
        peopleSession?.askScreenNote()
    }

    fun putScreenNote(note: String) {
        peopleSession?.putScreenNote(note)
    }

    /** Hands the people session to [onSession], when there is one. */
    fun crm(onSession: (PeopleSession) -> Unit) {
        peopleSession?.let(onSession)
    }

    suspend fun sendContacts(batches: List<JSONObject>) {
        peopleSession?.sendContacts(batches)
    }

    /** Uploads a list file; the answer is the import's id. */
    suspend fun uploadCsvList(put: (String) -> JSONObject?, fileName: String, data: ByteArray): String =
        people().uploadList(put, fileName, data)

    /** Uploads an export of contacts from another app; the answer is the import's id. */
    suspend fun uploadExport(kind: ExportKind, fileName: String, data: ByteArray): String? =
        people().upload(kind, fileName, data)

    private fun people(): PeopleSession = peopleSession ?: throw IllegalStateException("no link to the box")

    // ---- Jobs -------------------------------------------------------------------------------------

    fun loadTranscript(rowID: String) {
        jobsSession?.loadTranscript(rowID)
    }

    fun sendToJob(rowID: String, text: String) {
        jobsSession?.send(rowID, text)
    }

    fun stopJob(rowID: String) {
        jobsSession?.stop(rowID)
    }

    fun superviseJob(rowID: String, on: Boolean) {
        jobsSession?.supervise(rowID, on)
    }

    fun answerJob(rowID: String, request: SessionRequest, option: String?, text: String?) {
        jobsSession?.answer(rowID, request, option, text)
    }

    /** Turns approvals for a job on or off, and returns once the box has answered. */
    suspend fun setApprovals(rowID: String, on: Boolean): Boolean {
        val jobs = jobsSession ?: return false
        return suspendCancellableCoroutine { waiting ->
            jobs.supervise(rowID, on, approvals = true) { ok -> if (waiting.isActive) waiting.resume(ok) }
        }
    }

    /** The job screen closed. */
    fun leftJob(rowID: String) {
        workAct(WorkPeek.closed(rowID, System.currentTimeMillis()), null)
    }

    // ---- Work and the feed ------------------------------------------------------------------------

    /** Sends a work act; [done] hears the result or the failure, the other one null. */
    fun workAct(act: WorkAct, about: String?, done: (WorkResult, WorkLinkFailure) -> Unit = { _, _ -> }) {
        val settled = orNone2(done)
        workSession?.act(act, about) { result, failure ->
            // No frame carries trust, so the board is read again for the level the box now keeps.
            if (act.action == "trust.set" && failure == null && result?.ok != false) loadWork()
            settled(result, failure)
        } ?: settled(null, WorkLinkFailure.Closed)
    }

    fun setWorkPassed(ids: List<String>) {
        workSession?.setPassed(ids)
    }

    fun workLooked() {
        workSession?.looked()
    }

    /** Reads the Work list from the box, then calls [done]. */
    fun loadWork(done: () -> Unit = {}) {
        scope.launch(Dispatchers.IO) {
            val read = WorkReads.board(app)
            workSession?.read(read)
            done()
        }
    }

    /** Acts on an idea in the feed: start it, or set it aside with [reason]. */
    fun actOnIdea(id: String, start: Boolean, reason: String?) {
        feedSession?.act(id, start, reason)
    }

    /** Reads the first page of the feed, then calls [done]. */
    fun loadFeed(done: () -> Unit = {}) {
        scope.launch(Dispatchers.IO) {
            readFeed(more = false)
            done()
        }
    }

    /** Reads the next page of the feed's history, then calls [done]. */
    fun loadFeedMore(done: () -> Unit) {
        scope.launch(Dispatchers.IO) {
            readFeed(more = true)
            done()
        }
    }

    private fun readFeed(more: Boolean) {
        val feeds = feedSession ?: return
        val board = _feed.value.board
        val door = app.boxDoor() ?: run {
            feeds.update { it.reading(FeedRead.unreachable(hasBox)) }
            return
        }
        // While the box has no feed, the phone pages its own finished cards.
        if (board.phone != null) {
            val cursor = if (more) board.phone.done.lastOrNull()?.id else null
            if (more && !board.phone.more) return
            val (body, outcome) = door.json(DoneWire.pagePath(cursor), DOOR_MS)
            if (outcome is BoxResult.Failed) app.doorFailed(door)
            val page = DoneWire.page(body)
            feeds.update { now ->
                when {
                    page == null -> now.phoneDone(FeedRead.Failed(fault(outcome)))
                    more -> now.phoneDoneMore(page)
                    else -> now.phoneDone(page)
                }
            }
            return
        }
        if (more && board.next == null) return
        val call = door.fetch(FeedWire.pagePath(if (more) board.next else null), headers = JSON_ACCEPT, timeoutMs = DOOR_MS)
        when (call) {
            is BoxResult.Failed -> {
                app.doorFailed(door)
                feeds.update { it.reading(FeedRead.Failed(fault(call))) }
            }
            is BoxResult.Answered -> {
                val whole = call.response
                if (FeedWire.noFeed(whole.status, whole.header("Content-Type"))) {
                    feeds.update { it.boxHasNoFeed() }
                    readFeed(more = false)
                    return
                }
                val page = if (whole.ok) FeedPage.decode(runCatching { JSONObject(whole.body.toString(Charsets.UTF_8)) }.getOrNull()) else null
                feeds.update { now ->
                    when {
                        page == null -> now.reading(FeedRead.Failed(FeedFault.CouldNotRead))
                        more -> now.more(page)
                        else -> now.first(page)
                    }
                }
            }
        }
    }

    private fun fault(outcome: BoxResult): FeedFault = when {
        outcome is BoxResult.Failed && outcome.failure == DoorFailure.Asleep -> FeedFault.Asleep
        outcome is BoxResult.Failed -> FeedFault.CannotReach
        else -> FeedFault.CouldNotRead
    }

    /** Takes a finished card out of history on the box; [onDone] hears the fault, or null. */
    fun forgetDone(id: String, onDone: (FeedFault) -> Unit) {
        val done = orNone(onDone)
        scope.launch(Dispatchers.IO) {
            val door = app.boxDoor() ?: return@launch done(FeedFault.CannotReach)
            when (val call = door.fetch(DoneWire.cardPath(id), method = "DELETE", timeoutMs = DOOR_MS)) {
                is BoxResult.Failed -> {
                    app.doorFailed(door)
                    done(fault(call))
                }
                is BoxResult.Answered -> if (call.response.ok) {
                    feedSession?.update { it.forget(id) }
                    done(null)
                } else {
                    done(FeedFault.CouldNotRead)
                }
            }
        }
    }

    // ---- Finance and fitness ----------------------------------------------------------------------

    fun askFinance() {
        financeSession?.ask()
    }

    fun runFinance(command: FinanceCommand, done: (FinanceResult) -> Unit) {
        financeSession?.run(command, done)
    }

    fun askFitness(day: String?) {
        fitnessSession?.ask(day)
    }

    fun runFitness(command: FitnessCommand, done: (FitnessResult) -> Unit) {
        fitnessSession?.run(command, done)
    }

    /** Sends a picture to the box; the answer is the id it is kept under there. */
    suspend fun uploadFitnessPhoto(data: ByteArray, width: Int, height: Int, mime: String?): String {
        val ask = requests ?: throw IllegalStateException("no link to the box")
        // Callers hand a file name here too; the box reads only a picture's type.
        val type = mime?.takeIf { it.startsWith("image/") } ?: "image/jpeg"
        // Minted as the attachments mint theirs: only such ids are taken by the fitness commands.
        val id = Attachment.mintId(System.currentTimeMillis(), Attachment.salt { n -> ByteArray(n).also(SecureRandom()::nextBytes) })
        val ext = if (type == "image/png") "png" else "jpg"
        val picture = Attachment(id, AttachmentKind.Photo, "Photo.$ext", type, data.size.toLong(), width = width, height = height)
        val chunks = ChunkSource.Bytes(data)
        return withContext(Dispatchers.IO) {
            LinkUpload(UploadFrames.ATTACH, RequestForwarder(ask)::invoke)
                .send(id, chunks, picture.declarePayload(LinkUpload.sha256Hex(chunks), 128 * 1024))
        }
    }

    private fun chunkOf(samples: ShortArray): MicChunk {
        val bytes = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        bytes.asShortBuffer().put(samples)
        return MicChunk(bytes.array())
    }

    private companion object {
        const val TAG = "RelayConversation"

        /** How long a read through the box door may take. */
        const val DOOR_MS = 15_000L

        val JSON_ACCEPT = mapOf("Accept" to "application/json")

        /**
         * The callers' callbacks are written for the outcome alone, yet read null as "it worked";
         * null is handed to them as such.
         */
        @Suppress("UNCHECKED_CAST")
        fun <T : Any> orNone(f: (T) -> Unit): (T?) -> Unit = f as (T?) -> Unit

        @Suppress("UNCHECKED_CAST")
        fun <A : Any, B : Any> orNone2(f: (A, B) -> Unit): (A?, B?) -> Unit = f as (A?, B?) -> Unit
    }
}

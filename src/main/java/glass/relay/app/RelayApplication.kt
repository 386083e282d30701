package glass.relay.app

import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Looper
import androidx.work.Configuration
import glass.relay.app.conversation.ConversationHub
import glass.relay.app.day.DayNightlySync
import glass.relay.app.day.DayRecording
import glass.relay.app.glasses.AIGlasses
import glass.relay.app.glasses.GlassesCallStep
import glass.relay.app.glasses.GlassesCameraDoor
import glass.relay.app.glasses.GlassesImports
import glass.relay.app.glasses.GlassesReconnecting
import glass.relay.app.glasses.RxErrors
import glass.relay.app.glasses.WearKitGlasses
import glass.relay.app.live.LiveNotices
import glass.relay.app.live.LiveWork
import glass.relay.app.location.PhoneLocator
import glass.relay.app.people.OwnNumber
import glass.relay.app.push.FcmStart
import glass.relay.app.push.RemotePushes
import glass.relay.app.sound.NarrationPlayer
import glass.relay.app.telemetry.Diag
import glass.relay.app.telemetry.Telemetry
import glass.relay.app.ui.listBoxMedia
import glass.relay.app.update.SelfUpdates
import glass.relay.app.voice.PhoneCallPause
import glass.relay.app.voice.RoomVolume
import glass.relay.app.voice.VoiceTurns
import glass.relay.app.wake.PhoneWakeWord
import glass.relay.app.yourai.YourAISession
import glass.relay.bridge.account.Account
import glass.relay.bridge.account.AccountClosing
import glass.relay.bridge.account.AccountEndpoint
import glass.relay.bridge.account.Authorization
import glass.relay.bridge.account.Billing
import glass.relay.bridge.account.CreditLookup
import glass.relay.bridge.account.Credits
import glass.relay.bridge.account.FileAccountSessionStore
import glass.relay.bridge.account.OpenLinkClient
import glass.relay.bridge.account.UrlConnectionTransport
import glass.relay.bridge.box.BoxClaimant
import glass.relay.bridge.box.BoxDirectory
import glass.relay.bridge.box.FileBoxStore
import glass.relay.bridge.box.RelayClaimDialer
import glass.relay.bridge.day.BoxMediaEntry
import glass.relay.bridge.diagnostics.AppEventAuth
import glass.relay.bridge.diagnostics.AppJournal
import glass.relay.bridge.diagnostics.LinkTelemetry
import glass.relay.bridge.diagnostics.PhoneEvents
import glass.relay.bridge.door.BoxDoor
import glass.relay.bridge.link.AppLink
import glass.relay.bridge.link.AppLinkHost
import glass.relay.bridge.link.JvmWebSocket
import glass.relay.bridge.link.LinkConfig
import glass.relay.bridge.link.LinkScheduler
import glass.relay.bridge.link.PhoneHello
import glass.relay.bridge.link.RelaySocketFactory
import glass.relay.bridge.link.RelaydLink
import glass.relay.bridge.link.SystemLinkScheduler
import glass.relay.bridge.onboarding.BoxStatusWait
import glass.relay.bridge.people.RelayLineService
import glass.relay.bridge.redeem.RedeemClient
import glass.relay.bridge.report.AiReportService
import glass.relay.bridge.update.SelfUpdate
import glass.relay.bridge.voice.TalkOnThisPhone
import glass.relay.bridge.wake.WakeHost
import glass.relay.bridge.wake.WakeStatus
import glass.relay.bridge.wayin.WayIn
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * The app's process: builds its real parts once, wires them to one another and to the link to
 * the box, and holds them for every screen, receiver and service that reads them off it.
 */
class RelayApplication : Application(), AppLinkHost, WakeHost, Configuration.Provider {

    /** Background work of the parts held here: wakes, heartbeats, repairs. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** WorkManager starts on demand from here (the nightly sync, event delivery, the widget's redraws), on any host. */
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    // ---- the account and the services behind it -------------------------------------------

    /** The ledger this build signs in to; null when its key is not configured. */
    private val endpoint: AccountEndpoint? = AccountEndpoint.configured(BuildConfig.SUPABASE_ANON_KEY)

    private val transport = UrlConnectionTransport()

    /** The sockets the link, the door and the claim dial. */
    private val sockets: RelaySocketFactory = JvmWebSocket.Factory()

    val account: Account by lazy {
        Account(
            endpoint = endpoint,
            transport = transport,
            store = FileAccountSessionStore(File(noBackupFilesDir, "account.session")),
            log = { Diag.i(TAG, it) },
        ).also { account ->
            // A new identity or a sign-out: the box it reaches may change with it.
            account.onAccountChanged = { appLink.refresh() }
        }
    }

    /** Carries an account's deletion to its end, past the page that asked for it. */
    val closing: AccountClosing by lazy {
        AccountClosing(account, transport, scope, boxes, deleted = ::forgetGoneBox, log = { Diag.i(TAG, it) })
    }

    val billing: Billing by lazy { Billing(transport, account::authorization, log = { Diag.i(TAG, it) }) }

    val credits: Credits by lazy { Credits(transport, account::authorization, log = { Diag.i(TAG, it) }) }

    /** The box this phone is paired to, and its token. */
    val boxes: FileBoxStore by lazy { FileBoxStore(File(noBackupFilesDir, "box.pairing")) }

    val directory: BoxDirectory by lazy { BoxDirectory(endpoint, transport, account::authorization, log = { Diag.i(TAG, it) }) }

    val claimant: BoxClaimant by lazy {
        BoxClaimant(directory, RelayClaimDialer(sockets), account::authorization, boxes, log = { Diag.i(TAG, it) })
            .also { it.onPaired = { appLink.refresh() } }
    }

    val relayLine: RelayLineService by lazy { RelayLineService(transport, account::authorization, endpoint) }

    /** Opens the sign-in links the portal hands out. */
    val openLinks: OpenLinkClient by lazy { OpenLinkClient(account, transport, log = { Diag.i(TAG, it) }) }

    private val redeemClient: RedeemClient by lazy { RedeemClient(account, transport, log = { Diag.i(TAG, it) }) }

    /** What the box's build last said while setup waits for it. */
    val boxBuild: BoxStatusWait.Watch by lazy {
        BoxStatusWait.Watch { BoxStatusWait.read(transport, account::authorization) }
    }

    val ownNumber: OwnNumber by lazy { OwnNumber(endpoint, transport, account::authorization) }

    val aiReports: AiReportService by lazy {
        AiReportService(endpoint, account, transport, { boxes.boxId }, BuildConfig.VERSION_NAME, log = { Diag.i(TAG, it) })
    }

    // ---- ways in ------------------------------------------------------------------------------

    /** A sign-in link's token, waiting for [OpenLinkHost]. */
    val openLink = MutableStateFlow<String?>(null)

    /** A way in (talk, a card, work, a code, a pairing) waiting for the shell. */
    val wayIn = MutableStateFlow<WayIn?>(null)

    // ---- the link to the box -------------------------------------------------------------------

    override val appLink: AppLink by lazy {
        AppLink(
            config = { boxes.linkConfig() },
            open = ::dial,
            heartbeat = { scope.launch { directory.heartbeat() } },
            wake = { scope.launch { directory.wake() } },
            log = { Diag.i(LINK, it) },
            repair = {
                scope.launch {
                    if (YourAISession.repairPairing(this@RelayApplication)) appLink.refresh()
                }
            },
            state = { Diag.state(LINK, it) },
        )
    }

    private fun dial(config: LinkConfig): AppLink.Opened {
        val scheduler = SystemLinkScheduler()
        val link = RelaydLink(config, sockets, scheduler, hello(), log = { Diag.i(LINK, it) })
        return AppLink.Opened(link, scheduler, shutdown = { scheduler.shutdown() })
    }

    /** Who this phone says it is once the socket is up. */
    private fun hello(): PhoneHello {
        val kept = getSharedPreferences("relay", MODE_PRIVATE)
        val install = kept.getString(INSTALL_KEY, null) ?: UUID.randomUUID().toString().also {
            kept.edit().putString(INSTALL_KEY, it).apply()
        }
        return PhoneHello(
            install = install,
            name = Build.MODEL.orEmpty(),
            model = "${Build.MANUFACTURER.orEmpty()} ${Build.MODEL.orEmpty()}".trim(),
            os = "Android ${Build.VERSION.RELEASE.orEmpty()}",
            build = BuildConfig.VERSION_NAME,
            updateNotice = selfUpdates.kind != SelfUpdate.Channel.None,
        )
    }

    /** The door to the box's own HTTP, kept while it works. */
    private var door: BoxDoor? = null
    private var doorConfig: LinkConfig? = null
    private val doorLock = Any()

    /** The door to the paired box, or null while nothing is paired. Opens it on first ask. */
    fun boxDoor(): BoxDoor? = synchronized(doorLock) {
        val config = boxes.linkConfig() ?: return null
        door?.takeIf { it.isOpen() && config == doorConfig }?.let { return it }
        door?.close()
        BoxDoor.open(config, sockets, log = { Diag.i(DOOR, it) }).also {
            door = it
            doorConfig = config
        }
    }

    /** [failed] let a request down: the next [boxDoor] opens a fresh one. */
    fun doorFailed(failed: BoxDoor) {
        synchronized(doorLock) {
            if (door !== failed) return
            door = null
            doorConfig = null
        }
        failed.close()
    }

    /** The media the box holds, or null when there is no door to it. */
    suspend fun boxEntries(): List<BoxMediaEntry>? = listBoxMedia(this)

    /** The account says its box is gone: forget the pairing and let the link go. */
    fun forgetGoneBox() {
        boxes.clear()
        synchronized(doorLock) {
            door?.close()
            door = null
            doorConfig = null
        }
        appLink.refresh()
    }

    // ---- the parts the screens talk to ---------------------------------------------------------

    val conversation: ConversationHub by lazy { ConversationHub(this) }

    val yourAI: YourAISession by lazy { YourAISession(this, appLink) }

    /** Asks the box for the connector catalogue again. */
    fun askConnectors() = yourAI.askConnectors()

    /** The glasses, through the glasses kit; none are sought while the user talks on this phone. */
    val glasses: AIGlasses by lazy {
        val prefs = RelayPrefs(this)
        WearKitGlasses(
            app = this,
            pairedName = { prefs.glassesName },
            letGo = { !TalkOnThisPhone.holdsGlasses(prefs.talkOnThisPhone) },
            rememberedAddress = { prefs.glassesAddress },
            remember = { prefs.glassesAddress = it },
            stepCallAside = { GlassesCallStep.aside(this, prefs.glassesName) },
        )
    }

    val glassesCamera: GlassesCameraDoor by lazy { GlassesCameraDoor(this) }

    val imports: GlassesImports by lazy { GlassesImports(this) { glasses } }

    val wakeWord: PhoneWakeWord by lazy { PhoneWakeWord(this) }

    override val wakeStatus: StateFlow<WakeStatus> get() = wakeWord.status

    override fun startWake() = wakeWord.start()

    override fun stopWake() = wakeWord.stop()

    val roomVolume: RoomVolume by lazy { RoomVolume(this) }

    val dayRecording: DayRecording by lazy { DayRecording(this) }

    val selfUpdates: SelfUpdates by lazy { SelfUpdates(this) }

    val phoneLocator: PhoneLocator by lazy { PhoneLocator(this) }

    /** Phone calls that take the audio away from a conversation. */
    val calls: PhoneCallPause by lazy { PhoneCallPause(this) }

    val live: LiveNotices by lazy { LiveNotices(this) }

    val liveWork: LiveWork by lazy { LiveWork(this, live) }

    private val pushes: RemotePushes by lazy { RemotePushes(this) }

    /** Whether the account's credit is spent, as last read; [readCreditsSpent] reads it again. */
    @Volatile private var spent: Boolean? = null

    /**
     * Whether the account's credit is spent. Off the main thread this asks the ledger again;
     * on it, the last answer stands, or null while none came.
     */
    val creditsSpent: Boolean?
        get() = if (Looper.myLooper() == Looper.getMainLooper()) spent else runBlocking { readSpent() }

    /** Asks the ledger whether the account's credit is spent; false when it cannot say. */
    suspend fun readCreditsSpent(): Boolean = readSpent() ?: false

    private suspend fun readSpent(): Boolean? =
        ((credits.balance() as? CreditLookup.Balance)?.balance?.let { it.spendable <= 0 }).also { if (it != null) spent = it }

    override fun onCreate() {
        super.onCreate()
        Telemetry.start(this, auth = ::eventAuth, refresh = ::eventAuthRefreshed)
        val journal = PhoneEvents(AppJournal.shared)
        CrashReports.start(this, journal)
        NarrationPlayer.install(this)
        VoiceTurns.install(this)
        // Rx errors that reach no listener (the glasses kit's ended streams) are sorted; only bugs crash.
        RxJavaPlugins.setErrorHandler { error ->
            RxErrors.handle(error, { Diag.i(TAG, it) }) { Thread.currentThread().run { uncaughtExceptionHandler?.uncaughtException(this, it) } }
        }

        // Everything that rides the link joins it before it is first built.
        appLink.add(journal)
        appLink.add(LinkTelemetry(isForeground = Telemetry::isForeground))
        appLink.add(roomVolume)
        appLink.add(object : AppLink.User {
            private var held: RelaydLink? = null

            override fun attached(link: RelaydLink, scheduler: LinkScheduler, config: LinkConfig) {
                held = link
                link.addListener(pushes)
                // The box's notify frames go up as the phone's notices.
                link.addListener(live)
                pushes.attached(link)
            }

            override fun detached() {
                held?.let {
                    it.removeListener(pushes)
                    it.removeListener(live)
                    pushes.detached(it)
                }
                held = null
            }
        })
        // Your AI joins the link when it is made; made now, it follows the box from the start.
        yourAI
        appLink.refresh()

        calls.start()
        dayRecording.start()
        GlassesReconnecting(this).watch()
        selfUpdates.start()
        DayNightlySync.schedule(this)
        if (BuildConfig.FCM) FcmStart.begin(this)
    }

    private suspend fun eventAuth(): AppEventAuth = eventAuthOf(account.authorization())

    private suspend fun eventAuthRefreshed(): AppEventAuth = eventAuthOf(account.refreshed())

    private fun eventAuthOf(auth: Authorization): AppEventAuth = when (auth) {
        is Authorization.Bearer -> account.session?.userId?.let { AppEventAuth.Bearer(auth.token, it) } ?: AppEventAuth.Unavailable
        Authorization.SignedOut -> AppEventAuth.SignedOut
        is Authorization.Refused -> AppEventAuth.Unavailable
    }

    companion object {
        private const val TAG = "RelayApp"
        private const val LINK = "RelayLink"
        private const val DOOR = "RelayDoor"
        private const val INSTALL_KEY = "link.install"

        fun from(context: Context): RelayApplication = context.applicationContext as RelayApplication

        fun account(context: Context): Account = from(context).account

        fun redeem(context: Context): RedeemClient = from(context).redeemClient
    }
}

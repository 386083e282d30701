/*
 * Collects app events through one lock-guarded state machine and passes each accepted event to a
 * disk-backed store, a ring file and an uploader. start builds the identity, store, ring and
 * uploader, then begin reads the persisted switch and restores any server off state. begin also
 * replays events buffered while starting, and it either records the launch event or defers it.
 * Every recording path runs through take and takeInside, which check the switch and mode, add
 * screen, fault and launch details, write the event, and decide whether to persist or upload.
 * Persist, erase and bind jobs run on the writer executor, uploads run on the coroutine scope, and
 * handlers are read under the lock but invoked after it is released. The uploader reports back
 * through the AppEventUploaderHost overrides, which move mode between Collecting, Off and Asking.
 */
package glass.relay.bridge.diagnostics

import android.os.Process
import java.io.File
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * Records app events into a local journal and hands them to the uploader.
 */
class AppEvents(
    private val disk: TelemetryDisk = FileTelemetryDisk(),
    private val clock: TelemetryClock = TelemetryClock.system,
    private val makeUuid: () -> String = { UUID.randomUUID().toString().lowercase() },
    private val limits: AppEventStore.Limits = AppEventStore.Limits(),
    private val writer: Executor =
        Executors.newSingleThreadExecutor { r ->
            Thread(r, "app-events-writer").apply {
                // A daemon thread does not keep the process alive by itself, and a single thread
                // runs queued persist, erase and bind jobs in submission order, which
                // waitForWrites depends on.
                isDaemon = true
                priority = Thread.MIN_PRIORITY
            }
        },
    /** Tests start ticks by hand; production runs the real timer. */
    private val runsTick: Boolean = true,
    /** Upload children for one AppEvents lifetime. */
    private val scope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Default),
) : AppEventUploaderHost {
    // Holds everything start needs: the strings for the upload envelope, the root directory for
    // the queue, ring, off and marker files, the switch file, the transport and auth suppliers,
    // and hooks for consent, prior exit, pid and launch context.
    class Configuration(
        val platform: AppEventPlatform = AppEventPlatform.Android,
        val app: String,
        val build: String,
        val os: String,
        val device: String,
        val root: File,
        val switchFile: File,
        val endpoint: String = ENDPOINT,
        val transport: AppEventTransport,
        val auth: suspend () -> AppEventAuth,
        val refresh: suspend () -> AppEventAuth,
        /** Launch came from background work; no Activity has claimed foreground yet. */
        val launchedInBackground: Boolean,
        val processStartMs: Long? = null,
        val buildId: String? = null,
        val priorExit: (AppEventPriorExit) -> AppEventPriorExit = { it },
        val consented: () -> Boolean = { true },
        val pid: () -> Int = { Process.myPid() },
        val launchContext: () -> Map<String, AppEventValue> = { emptyMap() },
    )

    /** Result of one background delivery pass. */
    sealed class BackgroundDelivery {
        /** No uploader, store or install, the switch is off, or the server said off. */
        data object NotRecording : BackgroundDelivery()

        /** The last background upload was too recent. */
        data object TooSoon : BackgroundDelivery()

        /** Nothing old enough is waiting. */
        data object NothingWaiting : BackgroundDelivery()

        /** This many batches were stored by the server. */
        data class Delivered(
            val batches: Int,
        ) :
            BackgroundDelivery()

        /** No batch was stored. */
        data object Failed : BackgroundDelivery()
    }

    // Returned by fileBugReport: the support code derived from the install, and the eid of the
    // recorded bug-report event, which is also the forReport value its screenshot is sent under.
    data class BugReport(
        val code: String,
        val eid: String,
    )

    /** What happened to one screenshot upload. */
    enum class ShotAnswer {
        /**
         * A 2xx response whose body has no store value of hold or off, or cannot be parsed at all.
         */
        Stored,

        /** Transport failure, missing token or an unexpected status. */
        Retry,

        /** The server asked to hold the shot. */
        Hold,

        /** Server off, bad request, oversize, or not sendable at all. */
        Dropped,

        /** Not collecting in the foreground right now. */
        NotNow,
    }

    // Passed to onScreenChange when shotScreen finds that an accepted event changes the page; atMs
    // is the event's own time, and sid is its session.
    data class ScreenChange(
        val screen: String,
        val eid: String,
        val sid: String,
        val install: String,
        val atMs: Long,
    )

    // start and begin move Starting to Collecting or Locked, uploaderServerSaidOff or a saved off
    // file gives Off, and an expired Off becomes Asking on activation, in begin in the foreground,
    // or in deliverInBackground. uploaderServerAnswered turns Asking back into Collecting.
    sealed class Mode {
        /** Setup can still finish. */
        data object Starting : Mode()

        /** Setup failed; nothing may be written. */
        data object Locked : Mode()

        /**
         * Normal state, in which accepted events go into the store and the ring.
         */
        data object Collecting : Mode()

        /** Server-owned off state until the given wall time. */
        data class Off(
            val until: Long,
        ) : Mode()

        /** Expired off state waiting for the server to answer. */
        data object Asking : Mode()
    }

    // One group of repeated faults, stored in faults under the key name|site|exc; n is the running
    // count written back into the first event.
    private class FaultSeen(
        /** Eid of the first event in this group. */
        val eid: String,
        /** Time of the first event in this group. */
        val at: Long,
        val n: Long,
    )

    // An event taken while mode is Starting; the eid was already returned to the caller, so the
    // replay in begin reuses it together with the original time.
    private class Early(
        val draft: AppEvent.Draft,
        val at: Long,
        val eid: String,
    )

    // Open frame window for one websocket type; the times are wall milliseconds, and maxGap is the
    // largest gap between consecutive frames in the window.
    private class Stream(
        var n: Long,
        var bytes: Long,
        val startedAt: Long,
        var lastAt: Long,
        var maxGap: Long,
    )

    // The single screenshot slot for the latest bug report; tries counts Retry answers, holds
    // counts Hold answers, and sending stops two sends of the same shot from overlapping.
    private class PendingShot(
        val png: ByteArray,
        val eid: String,
        var tries: Int = 0,
        var holds: Int = 0,
        var sending: Boolean = false,
    )

    // A launch event held until the first ScreenAppear, so its ms can be measured from startMs,
    // the process start wall time.
    private class PendingLaunch(
        val cold: Boolean,
        val priorExit: AppEventPriorExit,
        val startMs: Long,
    )

    // Result of takeInside. A null first id means the event was not accepted; while Starting, the
    // eid is returned with a null session. rejected asks take to count one drop.
    private class Taken(
        /** Eid and session when the event was accepted. */
        val ids: Pair<String?, String?>,
        val rejected: Boolean = false,
        val change: ScreenChange? = null,
    )

    // Contents of OFF_FILE: the wall time until which the server asked for silence, and how many
    // events were refused so far.
    private class OffState(
        val until: Long,
        val dropped: Int,
    )

    // Last reason an event was refused by AppEvent.refusal, exposed as lastRefusal.
    private var refusal: AppEventRefusal? = null
    private var pendingShot: PendingShot? = null
    // Set by begin for foreground launches, then consumed by the first ScreenAppear, by
    // closeForeground or by launchTurnedOutBackground, whichever comes first.
    private var pendingLaunch: PendingLaunch? = null
    // Ring file under root/ring that mirrors every accepted line, so the next process can restore
    // lines the store had not saved.
    private var ring: EventRing? = null
    // Ring contents left by the previous process, kept so lateEvent can file that process's crash
    // or hang under its own session.
    private var dying: EventRing.Dying? = null
    // Sequence counter continuing from the dying ring's last seq, so late events follow the
    // previous process's numbering.
    private var dyingSeq = 0L

    // Volatile because journal and recordLiveHang read it without the lock; true once the server
    // reports version 18 or higher, and it selects the wider CrashFields limit.
    @Volatile
    private var serverTakesWide = false

    // Guards every mutable field below; handlers and uploads are started only after it has been
    // released.
    private val lock = Any()
    // Events taken while Starting, capped at PRE_START_LIMIT; cleared when setup locks or the
    // switch is turned off.
    private val early = ArrayList<Early>()
    private var mode: Mode = Mode.Starting
    // Null until begin reads the switch file; takeInside still buffers events while it is null
    // during Starting.
    private var on: Boolean? = null
    // While true, taps and toggles carry a by=relay field.
    private var byRelay = false
    // Key of the account bound to the current install or epoch, as produced by
    // AppEventUploader.accountKey; a change triggers a new epoch in apply.
    private var currentAccountKey: String? = null

    // Maps an install or epoch descriptor to its account key, so uploaderAccount can answer for
    // batches from older epochs.
    private val boundAccounts = HashMap<String, String>()
    private var configuration: Configuration? = null
    private var identity: TelemetryIdentity? = null
    private var store: AppEventStore? = null
    private var switchStore: AppEventsSwitch? = null
    private var uploader: AppEventUploader? = null
    private var tickJob: Job? = null
    // True between didBecomeActive and closeForeground; it gates streams, ticks, shots and urgent
    // uploads.
    private var foreground = false
    // Monotonic time at which the app went behind, or null in the foreground; takeInside uses it
    // to detect the short burst after backgrounding.
    private var behindSinceMono: Long? = null
    private var launchedInBackground = false
    // Counts didBecomeActive calls; the first one starts the tick with a Launch upload, and
    // launchTurnedOutBackground only acts while it is zero.
    private var activations = 0
    // Last reported network state; only a change from false or unknown to true starts an upload.
    private var networkSatisfied: Boolean? = null
    private var processStartMs: Long = 0
    // True while an unforced persist is queued, so further unforced requests are dropped until it
    // starts running.
    private var persistQueued = false
    // Events since the last pending-upload trigger; background events also add to it, but the
    // trigger fires only in the foreground.
    private var sinceUpload = 0
    // Whether the server allows screenshots: null means unknown, and shots stay off until it is
    // true.
    private var replayShots: Boolean? = null
    // Last value announced to onShotsChange, so sayShots reports only real changes.
    private var replayShotsSaid = false
    private var hangWatch: HangWatch? = null
    // Launch that begin did not record because the switch was off; setOn(true) records it later.
    private var skippedLaunch: PendingLaunch? = null
    // Screen stack built from accepted ScreenAppear and ScreenLeave events; it supplies the from
    // field and the default screen for taps and input submits.
    private val screens = ArrayList<String>()
    // Visible screens as reported by screenAppeared and screenLeft, kept even while nothing is
    // being recorded.
    private val front = ArrayList<String>()
    // Monotonic time at which each screen last appeared, used to fill the ms of its ScreenLeave.
    private val screenStarts = HashMap<String, Long>()
    private var keyboardUp = false
    private val faults = HashMap<String, FaultSeen>()
    private val streams = HashMap<String, Stream>()
    // Loader screens whose appear event waits for screenReady; the store holds that event
    // meanwhile.
    private val readyPending = HashMap<String, Pair<String, Long>>() // eid then arrival monotonic
    // Events refused while Off or Asking; it is saved in OFF_FILE and reported as one
    // JournalDropped row once the off period ends.
    private var offDropped = 0
    // Set while noteDropped is recording a summary, so a failure inside it does not start another
    // summary.
    private var noting = false
    // Hash of an order link the app was opened by, handed to the uploader and cleared by
    // uploaderLinkSent.
    private var pendingLink: String? = null
    private var switchHandler: ((Boolean) -> Unit)? = null
    private var shotsHandler: ((Boolean) -> Unit)? = null
    private var screenChangeHandler: ((ScreenChange) -> Unit)? = null

    // Volatile so it can be read without the lock; set whenever a bug-report event was accepted or
    // buffered.
    @Volatile
    var lastBugReportEid: String? = null
        private set

    // Invoked outside the lock with the new switch value, and only when the value actually
    // changes.
    var onSwitchChange: ((Boolean) -> Unit)?
        get() = synchronized(lock) { switchHandler }
        set(value) {
            synchronized(lock) { switchHandler = value }
        }

    var onShotsChange: ((Boolean) -> Unit)?
        get() = synchronized(lock) { shotsHandler }
        set(value) {
            synchronized(lock) { shotsHandler = value }
        }

    var onScreenChange: ((ScreenChange) -> Unit)?
        get() = synchronized(lock) { screenChangeHandler }
        set(value) {
            synchronized(lock) { screenChangeHandler = value }
        }

    // True only in the foreground while the switch is on, the server allows shots, and mode is
    // Collecting.
    val takesShots: Boolean get() = synchronized(lock) { foreground && shotsLiveLocked }

    val lastRefusal: AppEventRefusal? get() = synchronized(lock) { refusal }

    val currentMode: Mode get() = synchronized(lock) { mode }

    val uploaderForTests: AppEventUploader? get() = synchronized(lock) { uploader }

    internal val storeForTests: AppEventStore? get() = synchronized(lock) { store }

    /** Last collected visible screen, or null. */
    val currentScreen: String? get() = synchronized(lock) { front.lastOrNull() }

    val screensInFront: List<String> get() = synchronized(lock) { front.toList() }

    /** Current switch, null until startup has read it. */
    val switchIfKnown: Boolean? get() = synchronized(lock) { on }

    val install: String? get() = synchronized(lock) { identity?.install }

    // Only while Collecting with the switch on; Asking returns null here, although boxHeaders
    // still sends the session then.
    val sid: String? get() = synchronized(lock) { if (on == true && mode == Mode.Collecting) identity?.sid else null }

    // Derived from the install through SupportCode.code, so it is null until an install exists.
    val supportCode: String? get() = install?.let { SupportCode.code(it) }

    val isOn: Boolean get() = synchronized(lock) { on ?: false }

    // Runs once: any call after mode has left Starting returns at once, without touching the
    // existing setup.
    fun start(configuration: Configuration) {
        val wall = clock.wallMs()
        synchronized(lock) {
            if (mode != Mode.Starting) return
            val identity = TelemetryIdentity(configuration.root, disk, makeUuid)
            val store =
                AppEventStore(
                    File(configuration.root, "queue"),
                    disk,
                    limits,
                    configuration.build,
                    clock.monoMs,
                )
            ring = EventRing(File(configuration.root, "ring"))
            // A missing, unreadable or non-numeric file counts as version 0, so a file holding 17
            // gives false and one holding 18 gives true.
            serverTakesWide = (runCatching { disk.read(File(configuration.root, SERVER_VERSION_FILE)).decodeToString().trim().toIntOrNull() }.getOrNull() ?: 0) >= 18
            this.configuration = configuration
            this.identity = identity
            this.store = store
            this.switchStore = FileAppEventsSwitch(configuration.switchFile, disk)
            this.uploader =
                AppEventUploader(
                    configuration.endpoint,
                    AppEventUploader.Envelope(
                        configuration.platform,
                        configuration.app,
                        configuration.build,
                        configuration.os,
                        configuration.device,
                    ),
                    store,
                    configuration.transport,
                    configuration.auth,
                    configuration.refresh,
                    { isInForeground() },
                    clock,
                    this,
                    scope,
                )
            this.launchedInBackground = configuration.launchedInBackground
            // Starts the app as behind until didBecomeActive clears this, so events before the
            // first activation count toward the background burst.
            this.behindSinceMono = clock.monoMs()
            // Without a configured process start, the launch duration is measured from this call.
            this.processStartMs = configuration.processStartMs ?: wall
            // Without an install nothing may be written; didBecomeActive retries the identity and
            // then calls begin.
            if (identity.install == null) {
                mode = Mode.Locked
                early.clear()
                return
            }
        }
        // Runs outside the lock because begin reads the switch file and invokes handlers.
        begin(configuration.launchedInBackground, wall)
    }

    // Called from start and again from didBecomeActive after a Locked identity recovers.
    private fun begin(
        inBackground: Boolean,
        now: Long,
    ) {
        // Read before taking the lock, since it reads a file.
        val reading = synchronized(lock) { switchStore }?.read() ?: AppEventsSwitchReading.Unset
        val st: AppEventStore
        val nowOn: Boolean
        val notify: ((Boolean) -> Unit)?
        val lines: List<Early>
        val launch: PendingLaunch
        val dropped: Int
        synchronized(lock) {
            // A missing identity, store or install leaves mode unchanged.
            val id = identity ?: return
            st = store ?: return
            val install = id.install ?: return
            val desired =
                when (reading) {
                    is AppEventsSwitchReading.Set -> reading.value
                    AppEventsSwitchReading.Unset -> DEFAULT_ON
                    // Unlike Unset, which falls back to DEFAULT_ON, an unreadable switch locks
                    // collection and discards the buffered events.
                    AppEventsSwitchReading.Unreadable -> {
                        mode = Mode.Locked
                        early.clear()
                        return
                    }
                }
            // A desired-on switch still stays off when the consent hook returns false; without a
            // configuration, consent is assumed.
            nowOn = if (desired) (configuration?.consented?.invoke() ?: true) else false
            // The first begin always announces, because on is still null.
            notify = if (on == nowOn) null else switchHandler
            on = nowOn
            currentAccountKey = st.account(install)
            // The identity starts the launch record, and the configured priorExit hook may rewrite
            // the prior exit reason.
            var prior = id.beginLaunch(inBackground, now)
            configuration?.priorExit?.let { hook -> prior = hook(prior) ?: prior }
            mode = Mode.Collecting
            // A saved off state keeps the store suspended. It becomes Asking only in the
            // foreground once its time has passed; a background launch stays Off even after
            // expiry.
            readOffState()?.let { off ->
                mode = if (!inBackground && now >= off.until) Mode.Asking else Mode.Off(off.until)
                st.setSuspended(true)
                offDropped = off.dropped
            }
            lines = early.toList()
            early.clear()
            launch = PendingLaunch(cold = true, priorExit = prior, startMs = processStartMs)
            if (!nowOn) st.setSuspended(true)
            // The saved drop count is reported now only when the server will be asked; in Off it
            // waits for the off period to end.
            dropped = if (mode == Mode.Asking) offDropped else 0
            // Remembered so setOn(true) can still record this launch later.
            if (!nowOn) skippedLaunch = launch
        }
        notify?.invoke(nowOn)
        // With the switch off, the store and ring are erased, and the buffered early events are
        // discarded rather than replayed.
        if (!nowOn) {
            writer.execute { st.eraseAll() }
            ring?.erase()
            return
        }
        // The ring is started before the replay so that replayed events are mirrored into it.
        beginRing()
        // The off-period drop summary is taken before the early events, so it is not queued behind
        // them.
        if (dropped > 0) noteDropped(AppEventDropReason.Off, dropped)
        // Replayed with the time and eid each event had when it was first taken.
        for (stored in lines) take(stored.draft, stored.at, stored.eid)
        // A background launch is recorded at once with bg=true and no duration; a foreground
        // launch waits for the first screen.
        if (inBackground) {
            recordLaunch(launch, true, null)
            return
        }
        synchronized(lock) { pendingLaunch = launch }
    }

    // Collects ring, identity and build under the lock, then does the file work without it.
    private fun beginRing() {
        val r: EventRing?
        val id: TelemetryIdentity?
        val build: String?
        synchronized(lock) {
            r = ring
            id = identity
            build = configuration?.build
        }
        if (r == null || id == null) return
        val install = id.install ?: return
        // The previous process's contents are taken before begin starts the new ring.
        val earlier = r.takeDying()
        val sid = id.sid
        val launch = id.launch
        // The pid hook is invoked under the lock; without a configuration, 0 is written.
        val pid = synchronized(lock) { configuration?.pid?.invoke() }
        r.begin(install, sid, launch, build, pid ?: 0, clock.wallMs())
        if (earlier != null) {
            synchronized(lock) {
                // Kept so lateEvent can file events for that process, and dyingSeq continues from
                // its last seq.
                dying = earlier
                dyingSeq = earlier.lastSeq
            }
            // Restoring the lines is file work, so it runs on the writer.
            writer.execute { putBack(earlier) }
        }
    }

    /** Copies lines of the previous process back into the store unless already there. */
    private fun putBack(left: EventRing.Dying) {
        val st = currentStore ?: return
        // Only lines whose eid the store does not already hold for that install are copied back;
        // lines with no readable eid are skipped.
        val held = st.recentEids(left.install)
        var put = 0
        for (line in left.lines) {
            val eid = eidOf(line)
            if (eid == null || held.contains(eid)) continue
            st.addLine(line, left.install, left.build)
            put++
        }
        if (put > 0) schedulePersist(true)
    }

    // Only the first 80 bytes are decoded, so the eid field must start within that prefix to be
    // found.
    private fun eidOf(line: ByteArray): String? {
        val text = line.decodeToString(0, minOf(line.size, 80))
        return EID.find(text)?.groupValues?.get(1)
    }

    fun launchTurnedOutBackground() {
        val launch: PendingLaunch?
        val id: TelemetryIdentity?
        val wall = clock.wallMs()
        synchronized(lock) {
            // Acts only before any activation, and only once.
            if (activations != 0 || launchedInBackground) return
            launchedInBackground = true
            launch = pendingLaunch.also { pendingLaunch = null }
            id = identity
        }
        val queued = launch ?: return
        // The pending launch is recorded with bg=true and no duration; without one, nothing
        // further happens.
        id?.launchTurnedOutBackground(wall)
        recordLaunch(queued, true, null)
    }

    // Activation handles Locked recovery, identity bookkeeping, foreground state, an expired off
    // period, the hang watch, and the upload tick, in that order.
    fun didBecomeActive() {
        val wall = clock.wallMs()
        val id: TelemetryIdentity?
        val locked: Boolean
        val background: Boolean
        synchronized(lock) {
            id = identity
            locked = mode == Mode.Locked
            background = launchedInBackground
        }
        // When the identity recovers, begin runs again with the launch's original background flag.
        if (locked && id != null && id.retry()) {
            begin(background, wall)
        }
        if (id != null) {
            id.didBecomeActive(wall)
            // Tells the ring which install and session are current.
            id.install?.let { ring?.identify(it, id.sid) }
        }
        val restart: Boolean
        val uploader: AppEventUploader?
        var reopened = 0
        synchronized(lock) {
            foreground = true
            behindSinceMono = null
            activations += 1
            // Only the first activation of this instance starts the tick with a Launch upload.
            restart = activations == 1
            uploader = this.uploader
            val current = mode
            // An off period that has expired is asked about again; the count of events it refused
            // is reported once.
            if (current is Mode.Off && wall >= current.until) {
                mode = Mode.Asking
                reopened = offDropped
            }
        }
        if (reopened > 0) noteDropped(AppEventDropReason.Off, reopened)
        syncHangWatch()
        if (uploader == null) return
        // Nothing past this point runs before start has created the uploader.
        uploader.cameToForeground()
        startTick(first = restart)
    }

    // Must be read with the lock held; ticks is the locking version.
    private val ticksLocked: Boolean get() = foreground && on == true && (mode == Mode.Collecting || mode == Mode.Asking)

    // Any running tick is cancelled first, so at most one timer loop exists per instance.
    private fun startTick(first: Boolean) {
        synchronized(lock) {
            tickJob?.cancel()
            tickJob = null
            val up = uploader
            // With runsTick false, as in tests, no timer starts, and ticks are driven by calling
            // tick directly.
            if (!runsTick || !ticksLocked || up == null) return
            tickJob =
                scope.launch {
                    if (first) {
                        upload(AppEventUploader.Trigger.Launch)
                    } else {
                        upload(AppEventUploader.Trigger.Tick)
                    }
                    // The loop ends as soon as the app leaves the foreground, the switch turns
                    // off, or mode leaves Collecting and Asking; the sleep length comes from the
                    // uploader.
                    while (isActive && ticks) {
                        clock.sleep(up.nextTickMs())
                        if (!isActive) break
                        tick()
                    }
                }
        }
    }

    private val ticks: Boolean get() = synchronized(lock) { ticksLocked }

    // Records the closing events, persists, gives the uploader at most budgetMs to finish, then
    // persists again including in-flight data.
    suspend fun didEnterBackground(budgetMs: Long = BACKGROUND_BUDGET_MS) {
        // Returns at once if the app was not in the foreground, so a repeated call does nothing.
        if (!closeForeground(clock.wallMs())) return
        persistNow(force = true)
        val uploader = synchronized(lock) { this.uploader }
        if (uploader != null) {
            val deadline = clock.monoMs() + budgetMs
            // The timeout and the monotonic deadline both come from budgetMs; a timeout cancels
            // the running upload.
            val finished = withTimeoutOrNull(budgetMs) { didEnterBackgroundFinished(uploader, deadline) }
            if (finished == null) uploader.cancelRunning()
        }
        // Records the upload health counters with bg=false before the final persist, so they are
        // saved too.
        recordUploadHealth(false)
        persistNow(force = true, inFlightToo = true)
    }

    /** Returns false when the app was not in the foreground. */
    private fun closeForeground(now: Long): Boolean {
        // Captures and clears foreground-only state under the lock, then records the closing
        // events outside it.
        val wasFg: Boolean
        val launch: PendingLaunch?
        val closing: HashMap<String, Stream>
        val off: Mode.Off?
        val dropped: Int
        synchronized(lock) {
            wasFg = foreground
            foreground = false
            // The behind time is reset when the app really leaves the foreground, or when none was
            // set yet.
            if (wasFg || behindSinceMono == null) behindSinceMono = clock.monoMs()
            tickJob?.cancel()
            tickJob = null
            // Pending ready marks are dropped, and the store's holds are released together below.
            readyPending.clear()
            launch = pendingLaunch
            pendingLaunch = null
            closing = HashMap(streams)
            streams.clear()
            off = mode as? Mode.Off
            dropped = offDropped
        }
        if (!wasFg) return false
        syncHangWatch()
        store?.releaseHolds()
        // A launch that never reached its first screen is recorded without a duration.
        launch?.let { recordLaunch(it, false, null) }
        // Open frame windows are recorded in type order, even if they are shorter than
        // STREAM_WINDOW_MS.
        for ((type, w) in closing.toSortedMap()) recordStream(type, w)
        identity?.didEnterBackground(now)
        // An active off period is written to disk with its drop count, so a later process can
        // restore it.
        if (off != null) writeOffState(off.until, dropped)
        return true
    }

    fun backgroundTimeExpiring() {
        val uploader = synchronized(lock) { this.uploader } ?: return
        // Cancels the running upload and queues a forced persist that includes in-flight data.
        uploader.cancelRunning()
        schedulePersist(force = true, inFlightToo = true)
    }

    fun networkChanged(satisfied: Boolean) {
        val was: Boolean?
        synchronized(lock) {
            was = networkSatisfied
            networkSatisfied = satisfied
        }
        // Only a change to satisfied triggers an upload; repeated true reports do nothing.
        if (satisfied && was != true) networkAvailable()
    }

    fun networkAvailable() {
        val uploader = synchronized(lock) { this.uploader } ?: return
        // Runs on the scope, so the caller does not wait for the upload.
        scope.launch { networkAvailableUpload(uploader, this@AppEvents) }
    }

    suspend fun tick() {
        // Persists first when the store reports being due, so the upload sees recent events.
        if (currentStore?.isDue() == true) persistNow()
        upload(AppEventUploader.Trigger.Tick)
    }

    fun record(
        kind: AppEventKind,
        screen: String? = null,
        name: String? = null,
        outcome: AppEventOutcome? = null,
        ms: Long? = null,
        fid: String? = null,
        fields: Map<String, AppEventValue> = emptyMap(),
    ) {
        // A negative ms is clamped to 0; the time is set when the event is taken.
        take(AppEvent.Draft(kind, screen, name, outcome, ms?.coerceAtLeast(0), fid, fields), null, null)
    }

    fun record(draft: AppEvent.Draft) {
        take(draft.copy(ms = draft.ms?.coerceAtLeast(0)), null, null)
    }

    fun recordAt(
        kind: AppEventKind,
        atMs: Long,
        screen: String? = null,
        name: String? = null,
        outcome: AppEventOutcome? = null,
        ms: Long? = null,
        fields: Map<String, AppEventValue> = emptyMap(),
    ) {
        // Records with the caller's time instead of now, and never with a fid.
        take(AppEvent.Draft(kind, screen, name, outcome, ms?.coerceAtLeast(0), null, fields), atMs, null)
    }

    fun screenAppeared(screen: String) {
        synchronized(lock) {
            // A screen appears at most once in front; appearing again moves it to the end, so [a,
            // b] becomes [b, a] when a appears.
            front.remove(screen)
            front.add(screen)
        }
        record(AppEventKind.ScreenAppear, screen = screen)
    }

    fun screenLeft(
        screen: String,
        ms: Long? = null,
    ) {
        synchronized(lock) {
            // Removes only the last occurrence of the screen.
            val at = front.indexOfLast { it == screen }
            if (at >= 0) front.removeAt(at)
        }
        record(AppEventKind.ScreenLeave, screen = screen, ms = ms)
    }

    /** Marks the pending appear event of a loader screen as ready. */
    fun screenReady(named: String) {
        // Screens not listed in ScreenReady.loaders are ignored.
        if (named !in ScreenReady.loaders) return
        val pending: Pair<Pair<String, Long>?, AppEventStore?>
        synchronized(lock) { pending = readyPending.remove(named) to store }
        val (mark, st) = pending
        if (mark != null && st != null) {
            // The ready time is the monotonic milliseconds since the appear was taken, floored at
            // 0; because the mark is removed, a second call does nothing.
            st.markReady(mark.first, maxOf(0L, clock.monoMs() - mark.second))
        }
    }

    fun byRelay(press: () -> Unit) {
        val previous: Boolean
        synchronized(lock) {
            // The previous value is restored in the finally block, so nested calls unwind
            // correctly even when press throws.
            previous = byRelay
            byRelay = true
        }
        try {
            press()
        } finally {
            synchronized(lock) { byRelay = previous }
        }
    }

    private fun pressFields(fields: Map<String, AppEventValue>): Map<String, AppEventValue> {
        val extra = synchronized(lock) { byRelay }
        // An explicit by field in fields is replaced with relay.
        return if (extra) fields + ("by" to AppEventValue.Id("relay")) else fields
    }

    /** Returns the eid of the tap, or null when the keyboard is up or it was not recorded. */
    fun tap(
        control: String?,
        style: AppEventTapStyle,
        screen: String? = null,
    ): String? {
        val keyboard: Boolean
        val active: String?
        synchronized(lock) {
            keyboard = keyboardUp
            // Without an explicit screen, the tap goes to the top of the recorded stack, not to
            // front.
            active = screen ?: screens.lastOrNull()
        }
        // No event and no eid while the keyboard is up.
        if (keyboard) return null
        // An unnamed control gets a generated name from the screen and tap style.
        val name = control ?: unnamed(active, style)
        return take(
            AppEvent.Draft(
                AppEventKind.Tap,
                active,
                name,
                fields = pressFields(mapOf("style" to AppEventValue.Id(style.wire))),
            ),
            null,
            null,
        ).first
    }

    fun renameTap(
        eid: String,
        control: String,
        style: AppEventTapStyle,
    ): Boolean {
        // Returns false for a name that fails the identifier rule, before start, or when the store
        // cannot update the event.
        if (!AppEventRules.isIdentifier(control)) return false
        val st = synchronized(lock) { store } ?: return false
        // The stored tap keeps its other fields; only the name and style are replaced.
        return st.update(eid) { view ->
            view.copy(
                name = control,
                fields = view.fields + ("style" to AppEventValue.Id(style.wire)),
            )
        }
    }

    fun toggle(
        control: String,
        on: Boolean,
    ) {
        take(AppEvent.Draft(AppEventKind.Toggle, name = control, fields = pressFields(mapOf("on" to AppEventValue.Flag(on)))), null, null)
    }

    fun inputSubmit(field: String) {
        // The field is attributed to the top of the recorded screen stack, if there is one.
        val active = synchronized(lock) { screens.lastOrNull() }
        take(AppEvent.Draft(AppEventKind.InputSubmit, screen = active, name = field), null, null)
    }

    fun setKeyboardUp(up: Boolean) = synchronized(lock) { keyboardUp = up }

    /** Aggregates websocket frames per type into windows of STREAM_WINDOW_MS. */
    fun streamed(
        type: String,
        bytes: Int,
    ) {
        // Example with a 10000 ms window: frames at 0 and 4000 give n=2 and maxGap=4000. A frame
        // at 15000 finds the window quiet for 11000 ms, so the old window is recorded and a new
        // one starts at 15000.
        val now = clock.wallMs()
        val expired: Stream?
        val window: Stream
        synchronized(lock) {
            // Frames are not counted while the app is behind.
            if (!foreground) return
            // A window that went quiet is recorded on its own before a new one starts.
            expired = streams[type]?.takeIf { now - it.lastAt > STREAM_WINDOW_MS }?.also { streams.remove(type) }
            // A new window starts with its first frame's time as both startedAt and lastAt.
            window = streams[type] ?: Stream(0, 0, now, now, 0)
            // The first frame in a window adds a gap of 0.
            window.maxGap = maxOf(window.maxGap, now - window.lastAt)
            window.n += 1
            // Negative byte counts add nothing.
            window.bytes += maxOf(0, bytes)
            window.lastAt = now
            // A window that has reached its length is taken out now and recorded below, including
            // this frame; with a frame every second from 0, the frame at 10000 closes it.
            if (now - window.startedAt >= STREAM_WINDOW_MS) streams.remove(type) else streams[type] = window
        }
        expired?.let { recordStream(type, it) }
        // Recorded outside the lock, because recordStream goes through take.
        if (now - window.startedAt >= STREAM_WINDOW_MS) recordStream(type, window)
    }

    fun flushStreams() {
        val pending: HashMap<String, Stream>
        synchronized(lock) {
            pending = HashMap(streams)
            streams.clear()
        }
        // Drained under the lock, then recorded in type order outside it.
        for ((type, window) in pending.toSortedMap()) recordStream(type, window)
    }

    fun reportBug(from: String): String? = fileBugReport(from = from)?.code

    fun fileBugReport(
        from: String,
        picture: ByteArray? = null,
        diag: Boolean = false,
    ): BugReport? {
        // Bytes that BugShot does not recognise as a picture are ignored, and the report is filed
        // without a shot.
        val filed = if (picture != null && BugShot.isPicture(picture)) picture else null
        // The eid is made first, so the pending shot and the event share it.
        val eid = makeUuid()
        if (filed != null) synchronized(lock) { pendingShot = PendingShot(filed, eid) }
        val fields =
            buildMap<String, AppEventValue> {
                if (filed != null) put("shot", AppEventValue.Flag(true))
                if (diag) put("diag", AppEventValue.Flag(true))
            }
        val outcome = take(AppEvent.Draft(AppEventKind.BugReport, name = from, fields = fields), null, eid)
        // Set even while Starting, where the event is only buffered.
        if (outcome.first != null) lastBugReportEid = eid
        val id = supportCode
        // Without an accepted event or a support code, the pending shot is cleared and no report
        // is returned.
        if (outcome.first == null || id == null) {
            synchronized(lock) { pendingShot = null }
            return null
        }
        return BugReport(id, eid)
    }

    /** Uploads one screenshot for a filed bug report, refreshing auth once on 401. */
    suspend fun sendShot(
        png: ByteArray,
        forReport: String,
    ): ShotAnswer {
        // Reads the configuration, install and live state in one locked step.
        val (config, inst, live) =
            synchronized(lock) {
                Triple(
                    configuration,
                    identity?.install,
                    foreground && on == true && mode == Mode.Collecting,
                )
            }
        val install = inst
        val current = config
        // Invalid input is Dropped, checked before the live state, so a bad shot is never kept for
        // retry.
        if (current == null || install == null || !AppEventRules.isUUID(forReport) || !BugShot.isPicture(png)) return ShotAnswer.Dropped
        // Valid but taken out of the foreground, while off, or outside Collecting: the caller may
        // keep it for later.
        if (!live) return ShotAnswer.NotNow
        val endpoint = BugShot.endpoint(current.endpoint)
        // At most two requests are made; the second only follows a 401 on the first, using
        // refreshed auth.
        var auth = current.auth()
        var attempt = 0
        while (attempt < 2) {
            val bearer =
                when (auth) {
                    is AppEventAuth.Bearer -> auth.token
                    // A signed-out first attempt is sent without a bearer; signed out after a
                    // refresh gives Retry.
                    AppEventAuth.SignedOut -> if (attempt != 0) return ShotAnswer.Retry else null
                    AppEventAuth.Unavailable -> return ShotAnswer.Retry
                }
            val request = BugShot.request(endpoint, install, forReport, png, bearer)
            val response =
                runCatching { current.transport.send(request) }.getOrNull() ?: return ShotAnswer.Retry
            // Any 2xx is decided by the body's store field.
            if (response.status in 200..299) return shotAnswer(response.body)
            // Example: 400 or 413 gives Dropped, 500 gives Retry, and a second 401 gives Retry.
            if (response.status != 401 || attempt != 0) {
                return if (response.status == 400 || response.status == 413) ShotAnswer.Dropped else ShotAnswer.Retry
            }
            auth = current.refresh()
            attempt += 1
        }
        return ShotAnswer.Retry
    }

    // A body that is not JSON or has no store string counts as Stored.
    private fun shotAnswer(body: ByteArray): ShotAnswer =
        when (runCatching { (JSONObject(body.decodeToString()).opt("store") as? String) }.getOrNull()) {
            "hold" -> ShotAnswer.Hold
            "off" -> ShotAnswer.Dropped
            else -> ShotAnswer.Stored
        }

    // Called after a Stored upload outcome, and sends the pending shot under its report eid.
    private suspend fun sendPendingShot() {
        val (sent, eid) =
            synchronized(lock) {
                val shot = pendingShot
                // Nothing happens without a shot, or while a send of it is still running.
                if (shot == null || shot.sending) return
                shot.sending = true
                shot.png to shot.eid
            }
        val answer = sendShot(sent, eid)
        // The slot may have been cleared or taken by a newer shot meanwhile.
        synchronized(lock) {
            val shot = pendingShot ?: return
            if (shot.eid != eid) return
            shot.sending = false
            // Stored and Dropped free the slot; NotNow leaves it unchanged for the next chance.
            when (answer) {
                ShotAnswer.Stored, ShotAnswer.Dropped -> pendingShot = null
                ShotAnswer.NotNow -> Unit
                ShotAnswer.Retry -> {
                    shot.tries += 1
                    // With SHOT_TRIES at 3, the third Retry or the third Hold discards the shot;
                    // the two are counted separately.
                    if (shot.tries >= SHOT_TRIES) pendingShot = null
                }

                ShotAnswer.Hold -> {
                    shot.holds += 1
                    if (shot.holds >= SHOT_TRIES) pendingShot = null
                }
            }
        }
    }

    private val shotsLiveLocked: Boolean get() = on == true && replayShots == true && mode == Mode.Collecting

    // null means unknown, which keeps shots off until the server allows them again.
    private fun setShots(value: Boolean?) {
        synchronized(lock) { replayShots = value }
        sayShots()
    }

    private fun sayShots() {
        val changed: Boolean
        val handler: ((Boolean) -> Unit)?
        val shown: Boolean
        synchronized(lock) {
            shown = shotsLiveLocked
            // Compares against the last announced value, not against the previous replayShots.
            changed = shown != replayShotsSaid
            replayShotsSaid = shown
            handler = shotsHandler
        }
        // Only a real change is announced.
        if (changed) handler?.invoke(shown)
    }

    // The old watch is stopped outside the lock; the new one starts only if ticking conditions
    // hold.
    fun watchHangs(watch: HangWatch) {
        val previous: HangWatch?
        synchronized(lock) {
            previous = hangWatch
            hangWatch = watch
        }
        previous?.stop()
        syncHangWatch()
    }

    fun recordLiveHang(
        ms: Long,
        frames: List<CrashStack.Frame> = emptyList(),
    ) {
        val fields = HashMap<String, AppEventValue>()
        fields["live"] = AppEventValue.Flag(true)
        // The build id is attached as uuid only when it is 32 hex characters.
        synchronized(lock) { configuration?.buildId }
            ?.takeIf { AppEventRules.isHex32(it) }
            ?.let { fields["uuid"] = AppEventValue.Id(it) }
        if (frames.isNotEmpty()) {
            fields["thread"] = AppEventValue.Id("main")
            // Up to 10 frames are turned into fields; only Id values are kept.
            for ((key, value) in CrashStack.fields(frames, 10)) {
                val id = value as? AppAct.Value.Id ?: continue
                fields[key] = AppEventValue.Id(id.text)
            }
        }
        // Fields are trimmed to the current server limit, and the hang is filed under the last
        // visible screen.
        record(
            AppEventKind.Hang,
            screen = currentScreen,
            ms = ms,
            fields = CrashFields.trim(fields, CrashFields.limit(serverTakesWide)),
        )
    }

    private fun syncHangWatch() {
        val (watch, ticking) = synchronized(lock) { hangWatch to ticksLocked }
        if (watch == null) return
        // The hang watch runs exactly when the tick would run: foreground, switch on, and
        // Collecting or Asking.
        if (ticking) watch.start() else watch.stop()
    }

    fun recentEventLines(n: Int = 200): List<String> {
        val active: AppEventStore?
        val install: String?
        synchronized(lock) {
            active = store
            install = identity?.install
        }
        if (active == null) return emptyList()
        val current = install ?: return emptyList()
        // Takes up to n lines from memory and releases the batch at once, so the lines stay queued
        // for upload.
        val batch = active.nextBatch(current, n, memory = true) ?: return emptyList()
        active.release(batch)
        return batch.lines.map { it.decodeToString() }
    }

    fun openedByOrderLink(token: String) {
        val hash = SupportCode.linkHash(token) ?: return
        // Only remembered while the switch is on; a token with no hash is ignored.
        synchronized(lock) { if (on == true) pendingLink = hash }
    }

    // Takes events from an outside journal by kind name; it always returns an eid, with a session
    // only when the event was accepted.
    fun journal(
        kind: String,
        atMs: Long,
        fields: Map<String, AppEventValue>,
        pid: Int = 0,
    ): Pair<String, String?> {
        val eid = makeUuid()
        // An unknown kind yields the fresh eid with no session, and nothing is recorded.
        var draft = journalDraft(kind, fields, serverTakesWide)
            ?: return eid to null
        if (draft.kind == AppEventKind.Crash || draft.kind == AppEventKind.Hang) {
            val delay = clock.wallMs() - atMs
            // Example: a crash journaled at 1000 and delivered at 4500 gets delivered_ms=3500; a
            // zero or negative delay adds nothing.
            if (delay > 0) {
                draft =
                    draft.copy(
                        fields =
                            CrashFields.trim(
                                draft.fields + ("delivered_ms" to AppEventValue.Whole(delay)),
                                CrashFields.limit(serverTakesWide),
                            ),
                    )
            }
            // A crash or hang of the previous process goes under that process's session when
            // lateEvent accepts it.
            lateEvent(draft, atMs, eid, pid)?.let { return it }
        }
        val outcome = take(draft, atMs, eid)
        // Falls back to the fresh eid when take did not accept the event.
        return (outcome.first ?: eid) to outcome.second
    }

    /** Files an event of the previous, dead process under that process's session. */
    private fun lateEvent(
        draft: AppEvent.Draft,
        atMs: Long,
        eid: String,
        pid: Int,
    ): Pair<String, String?>? {
        // Files the event under the previous process's install, build, session and launch, with
        // the next seq after its ring.
        val wall = clock.wallMs()
        val event: AppEvent
        synchronized(lock) {
            val copy = dying ?: return null
            // Needs a non-zero pid matching the dying ring, the switch on, and Collecting;
            // otherwise journal uses take.
            if (pid == 0 || pid != copy.pid || on != true || mode != Mode.Collecting) return null
            val st = store ?: return null
            dyingSeq += 1
            event =
                AppEvent(
                    eid,
                    dyingSeq,
                    atMs,
                    copy.sid,
                    copy.launch,
                    draft.kind,
                    draft.screen,
                    draft.name,
                    draft.outcome,
                    draft.ms,
                    draft.fid,
                    draft.fields,
                )
            val bytes = event.line()
            // A refused event is remembered and null is returned, so journal retries it through
            // take.
            val refused = event.refusal(wall, bytes.size)
            if (refused != null) {
                refusal = refused
                return null
            }
            st.addLine(bytes, copy.install, copy.build)
        }
        // Forced persist, so the late event is on disk quickly.
        schedulePersist(force = true)
        // An urgent upload is started only in the foreground.
        if (isInForeground()) scope.launch { upload(AppEventUploader.Trigger.Urgent) }
        return eid to event.sid
    }

    // Runs one background delivery: it checks the state, limits the rate, then uploads up to
    // BG_BATCHES batches.
    suspend fun deliverInBackground(): BackgroundDelivery {
        val now = clock.wallMs()
        val uploader: AppEventUploader
        val store: AppEventStore
        val install: String
        var reopened = 0
        synchronized(lock) {
            uploader = this.uploader ?: return BackgroundDelivery.NotRecording
            store = this.store ?: return BackgroundDelivery.NotRecording
            install = identity?.install ?: return BackgroundDelivery.NotRecording
            if (on != true) return BackgroundDelivery.NotRecording
            val current = mode
            // An expired Off becomes Asking here; an Off still running, Starting, or Locked
            // reports NotRecording.
            if (current != Mode.Collecting && current != Mode.Asking) {
                if (current !is Mode.Off || now < current.until) return BackgroundDelivery.NotRecording
                mode = Mode.Asking
                reopened = offDropped
            }
        }
        if (reopened > 0) noteDropped(AppEventDropReason.Off, reopened)
        // Reads the wall time of the last background upload from root; a missing or unreadable
        // file means no limit.
        val lastUpload = runCatching { disk.read(File(root, BG_UPLOAD_FILE)).decodeToString().trim().toLongOrNull() }.getOrNull()
        // Example: a last upload 20 minutes ago is under the 30 minute spacing, so nothing is
        // sent.
        if (lastUpload != null && now - lastUpload < BG_UPLOAD_EVERY_MS) return BackgroundDelivery.TooSoon
        persistNow(force = true)
        // An empty queue for this install is NothingWaiting.
        val oldest = store.oldestAt(install) ?: return BackgroundDelivery.NothingWaiting
        // Waits until the oldest event is at least 15 minutes old, unless the server is being
        // asked, in which case any waiting event counts.
        if (now - oldest < BG_OLDEST_MS && mode != Mode.Asking) return BackgroundDelivery.NothingWaiting
        // The time is stamped before uploading, so a failed attempt also counts toward the
        // spacing.
        runCatching { disk.replace(File(root, BG_UPLOAD_FILE), "$now\n".toByteArray()) }
        var batches = 0
        var round = 0
        // Stops at the first outcome that is not Stored or once the queue is empty. A queue that
        // never empties gives four batches and four 15.5 s pauses, the last one after the final
        // batch.
        while (round < BG_BATCHES) {
            val outcome = uploader.upload(AppEventUploader.Trigger.Work)
            if (outcome !is AppEventUploader.Outcome.Stored) break
            batches++
            if (store.oldestAt(install) == null) break
            // Pause between background batches.
            clock.sleep(15_500L)
            round++
        }
        // A pending bug-report shot is tried only after at least one batch was stored.
        if (batches > 0) sendPendingShot()
        val lastHealth = runCatching { disk.read(File(root, HEALTH_FILE)).decodeToString().trim().toLongOrNull() }.getOrNull()
        // Health is recorded at most once per DAY_MS, and the marker is written only when counters
        // were recorded.
        if ((lastHealth == null || clock.wallMs() - lastHealth >= DAY_MS) && recordUploadHealth(true)) {
            runCatching { disk.replace(File(root, HEALTH_FILE), "${clock.wallMs()}\n".toByteArray()) }
        }
        persistNow(force = true, inFlightToo = true)
        // Delivered when at least one batch was stored; Failed otherwise.
        return if (batches > 0) BackgroundDelivery.Delivered(batches) else BackgroundDelivery.Failed
    }

    /** Records the uploader's health counters; false when there was nothing to record. */
    fun recordUploadHealth(background: Boolean): Boolean {
        // Snapshots the uploader, store and install under the lock, then records outside it.
        val uploader: AppEventUploader?
        val pending: AppEventStore?
        val current: String?
        synchronized(lock) {
            uploader = this.uploader
            pending = store
            current = identity?.install
        }
        val h =
            uploader?.takeHealth() ?: return false
        // An empty health snapshot records nothing.
        if (h.isEmpty) return false
        val oldest = if (current != null && pending != null) pending.oldestAt(current) else null
        // Example: an oldest event 90500 ms old gives oldest_s=90, and 3500 bytes on disk gives
        // queue_kb=3.
        record(
            AppEventKind.Perf, name = "upload.health", fields =
                mapOf(
                    "batches" to AppEventValue.count(h.batches),
                    "ok" to AppEventValue.count(h.ok),
                    "held" to AppEventValue.count(h.held),
                    "off" to AppEventValue.count(h.off),
                    "net_fail" to AppEventValue.count(h.netFail),
                    "s4xx" to AppEventValue.count(h.s4xx),
                    "s5xx" to AppEventValue.count(h.s5xx),
                    "refused" to AppEventValue.count(h.refused),
                    "queue_kb" to AppEventValue.count(((pending?.diskBytes) ?: 0) / 1024),
                    "oldest_s" to AppEventValue.Whole(if (oldest != null) ((clock.wallMs() - oldest) / 1000).coerceAtLeast(0) else 0),
                    "bg" to AppEventValue.Flag(background),
                ),
        )
        return true
    }

    // Persists the switch first, then updates state, wipes data when turning off, and announces
    // the change.
    fun setOn(value: Boolean) {
        // The switch file is written outside the lock.
        synchronized(lock) { switchStore }?.write(value)
        val previous: Boolean?
        val callback: ((Boolean) -> Unit)?
        val st: AppEventStore?
        synchronized(lock) {
            previous = on
            on = value
            // Turning off drops buffered events, the pending shot, the order link, the fault
            // groups and open frame windows.
            if (!value) {
                early.clear()
                pendingShot = null
                pendingLink = null
                faults.clear()
                streams.clear()
            }
            callback = switchHandler
            st = store
            // The store stays suspended while off, in Off, or while Asking, even when the switch
            // is on.
            st?.setSuspended(!value || mode is Mode.Off || mode == Mode.Asking)
        }
        // Turning off wipes everything already collected.
        if (previous != false && !value && st != null) {
            st.clearMemory()
            writer.execute { st.eraseAll() }
            ring?.erase()
            // Dropping the dying ring stops lateEvent from filing into the wiped session; the wipe
            // also runs when the switch was still unknown.
            synchronized(lock) { dying = null }
        }
        if (previous != value) callback?.invoke(value)
        // Any change of the switch forgets the server's shot permission.
        if (previous != value) setShots(null)
        // Runs even when the switch did not change.
        sayShots()
        syncHangWatch()
        if (value && previous != true) {
            val dropped: PendingLaunch?
            synchronized(lock) {
                dropped = skippedLaunch
                skippedLaunch = null
            }
            val owed = dropped
            if (owed != null) {
                val background: Boolean
                synchronized(lock) { background = launchedInBackground }
                // A launch skipped at begin is recorded when the switch first turns on, with the
                // original background flag.
                recordLaunch(owed, background, null)
            }
        }
        // Turning on in the foreground restarts the tick with a Tick trigger, not a Launch.
        if (value && previous != true && isInForeground()) startTick(first = false)
    }

    fun accountChanged(to: String?) = apply(to)

    /** Binds the first account to the install, or starts a new epoch when the account changes. */
    private fun apply(account: String?) {
        // Decides under the lock whether to bind or rotate, then does the store work on the
        // writer.
        var attach: Triple<AppEventStore, String, String>? = null
        var rotated: Triple<AppEventStore, String, String?>? = null
        synchronized(lock) {
            val id = identity
            val st = store
            if (id == null || st == null || id.install == null) return
            val key = account?.let { AppEventUploader.accountKey(it) }
            // The same account key again does nothing.
            if (key == currentAccountKey) return
            // The first account seen for this install is bound without a new epoch; any later
            // change, including signing out, starts a new epoch.
            if (key != null && currentAccountKey == null) {
                currentAccountKey = key
                val inst = id.install!!
                boundAccounts[inst] = key
                attach = Triple(st, inst, key)
            } else {
                val descriptor = id.startNewEpoch() ?: run {
                    // If a new epoch cannot be started, recording locks until a retry in
                    // didBecomeActive succeeds.
                    mode = Mode.Locked
                    return
                }
                currentAccountKey = key
                if (key != null) boundAccounts[descriptor] = key
                pendingShot = null
                replayShots = null
                faults.clear()
                // The store resumes only when the switch is on and no off period applies.
                var suspend = true
                if (mode !is Mode.Off && mode != Mode.Asking) {
                    if (on == true) suspend = false
                } else {
                    // In an off period, the new epoch asks the server again right away, and the
                    // old drop count is not carried over.
                    mode = Mode.Asking
                    offDropped = 0
                }
                st.setSuspended(suspend)
                rotated = Triple(st, descriptor, key)
            }
        }
        // The bind runs on the writer, so it follows any persist queued earlier.
        attach?.let { (st, inst, key) -> writer.execute { st.bind(inst, key) } }
        rotated?.let { (st, descriptor, key) ->
            val id = synchronized(lock) { identity }
            if (id != null) {
                id.install?.let { ring?.identify(it, id.sid) }
            }
            sayShots()
            // The saved off state belongs to the old epoch and is removed; failures are ignored.
            runCatching { disk.remove(File(root, OFF_FILE)) }
            writer.execute {
                key?.let { st.bind(descriptor, it) }
                val dropped = st.persist()
                if (!dropped.isEmpty) note(dropped)
            }
        }
    }

    // Blocks the calling thread until jobs queued before it on the writer have run, or for at most
    // 5 seconds; with the default single-thread writer, this covers all earlier jobs.
    fun waitForWrites() {
        val barrier = CountDownLatch(1)
        writer.execute { barrier.countDown() }
        barrier.await(5, TimeUnit.SECONDS)
    }

    // Buffered count in memory, followed by the store's two disk counts for the current install.
    val pendingForTests: Triple<Int, Int, Int>
        get() {
            val st: AppEventStore?
            val inst: String?
            synchronized(lock) {
                st = store
                inst = identity?.install
            }
            if (st == null || inst == null) return Triple(0, 0, 0)
            val onDisk = st.diskCount(inst)
            return Triple(st.bufferedCount, onDisk.first, onDisk.second)
        }

    /** Install and session headers, only while collecting or asking with the switch on. */
    fun boxHeaders(): Map<String, String> {
        // Empty before an install exists, while off, and in every mode except Collecting and
        // Asking.
        synchronized(lock) {
            val id = identity ?: return emptyMap()
            val inst = id.install ?: return emptyMap()
            if (on != true || mode != Mode.Collecting && mode != Mode.Asking) return emptyMap()
            return mapOf("X-Relay-Install" to inst, "X-Relay-Session" to id.sid)
        }
    }

    private fun isInForeground(): Boolean = synchronized(lock) { foreground }

    private val currentStore get() = synchronized(lock) { store }

    // Before start, files resolve against the current directory.
    private val root: File get() = synchronized(lock) { configuration?.root } ?: File(".")

    internal suspend fun upload(trigger: AppEventUploader.Trigger) {
        val uploader = synchronized(lock) { uploader } ?: return
        val sending = uploader.upload(trigger)
        // A successful upload is also the moment to send a waiting bug-report shot.
        if (sending is AppEventUploader.Outcome.Stored) sendPendingShot()
    }

    /** Checks and records one event; returns its eid and session when accepted. */
    private fun take(
        input: AppEvent.Draft,
        at: Long?,
        eid: String? = null,
    ) = takeInside(input, at, eid).also { taken ->
            if (taken.rejected) noteDropped(AppEventDropReason.Rejected, 1)
            // The callback runs outside the lock.
            taken.change?.let { page -> synchronized(lock) { screenChangeHandler }?.invoke(page) }
        }.ids

    // Checks the switch and mode, enriches the draft, writes it to the store and ring, then
    // persists or uploads after leaving the lock.
    private fun takeInside(
        input: AppEvent.Draft,
        given: Long?,
        givenEid: String?,
    ): Taken {
        val now = clock.wallMs()
        var change: ScreenChange? = null
        var draft: AppEvent.Draft
        val launched: Pair<PendingLaunch, Long>?
        val eid: String
        val event: AppEvent
        val queued: Boolean
        val inFront: Boolean
        val pendingUpload: Boolean
        val recentlyBehind: Boolean
        synchronized(lock) {
            // An explicit off rejects at once; an unknown switch falls through, so events are
            // buffered while Starting.
            if (on == false) return Taken(null to null)
            eid = givenEid ?: makeUuid()
            when (mode) {
                Mode.Starting -> {
                    // Past PRE_START_LIMIT, events are dropped without a count, but the caller
                    // still gets the eid.
                    if (early.size < PRE_START_LIMIT) early.add(Early(input, given ?: now, eid))
                    return Taken(eid to null)
                }

                // Nothing is written while Locked, and no drop is counted.
                Mode.Locked -> return Taken(null to null)
                is Mode.Off -> {
                    // Off refuses everything but counts it, so the total can be reported when the
                    // off period ends.
                    offDropped += 1
                    return Taken(null to null)
                }

                Mode.Asking -> {
                    // While asking the server, at most ASK_LIMIT events wait in memory; the rest
                    // are counted as dropped.
                    if ((store?.bufferedCount ?: 0) >= ASK_LIMIT) {
                        offDropped += 1
                        return Taken(null to null)
                    }
                }

                Mode.Collecting -> Unit
            }
            val id = identity
            val st = store
            if (on != true || id == null || st == null || id.install == null) return Taken(null to null)
            val install = id.install!!
            val at = given ?: now
            val inputScreen = input.screen
            if (input.kind == AppEventKind.ScreenAppear && inputScreen != null) {
                val previous = screens.lastOrNull()
                // Example: with screens [home], an appear of settings gets from=home and leaves
                // screens as [home, settings]; a caller-set from is kept.
                draft =
                    if (input.fields["from"] == null && previous != null && previous != inputScreen) {
                        input.copy(fields = input.fields + ("from" to AppEventValue.Id(previous)))
                    } else {
                        input
                    }
                screens.remove(inputScreen)
                screens.add(inputScreen)
                // Remembered for the duration of the matching ScreenLeave.
                screenStarts[inputScreen] = clock.monoMs()
                // The first screen that appears completes a foreground launch: a process start at
                // 1000 and an appear at 1750 give ms=750.
                val pending = pendingLaunch
                launched =
                    if (pending != null) {
                        pendingLaunch = null
                        pending to maxOf(0L, at - pending.startMs)
                    } else {
                        null
                    }
            } else if (input.kind == AppEventKind.ScreenLeave && inputScreen != null) {
                // Removes only the last occurrence, like screenLeft does for front.
                val index = screens.lastIndexOf(inputScreen)
                if (index >= 0) screens.removeAt(index)
                val started = screenStarts.remove(inputScreen)
                draft =
                    if (input.ms == null && started != null) {
                        // A leave with no caller ms gets the monotonic time since the screen
                        // appeared, floored at 0.
                        input.copy(ms = maxOf(0L, clock.monoMs() - started))
                    } else {
                        input
                    }
                // Leaving a loader before it became ready releases the held appear event.
                readyPending.remove(inputScreen)?.let { st.release(it.first) }
                launched = null
            } else {
                draft = input
                launched = null
            }

            // Repeats of the same fault within SAME_FAULT_MS raise the count of the first event.
            val faultName = draft.name
            if (draft.kind == AppEventKind.Fault && faultName != null) {
                val site = (draft.fields["site"] as? AppEventValue.Id)?.raw ?: ""
                val exc = (draft.fields["exc"] as? AppEventValue.Id)?.raw ?: ""
                // A missing site or exc counts as empty, so name-only faults still group together.
                val key = "$faultName|$site|$exc"
                val seen = faults[key]
                // Example: a fault with no n at time 0 starts a group with n=1; the same fault at
                // 10000 raises the first event to n=2 and returns its eid. At 30000 or later, a
                // new group starts.
                if (seen != null && at - seen.at < SAME_FAULT_MS) {
                    val n = seen.n + countOf(draft.fields["n"])
                    // If the first event is no longer in the store, a new group starts with this
                    // event instead.
                    if (st.update(seen.eid) { e -> e.copy(fields = e.fields + ("n" to AppEventValue.Whole(n))) }) {
                        faults[key] = FaultSeen(seen.eid, seen.at, n)
                        return Taken(seen.eid to id.sid)
                    }
                }
                faults[key] = FaultSeen(eid, at, countOf(draft.fields["n"]))
                // A new group's first event always carries n, defaulting to 1.
                if (draft.fields["n"] == null) {
                    draft = draft.copy(fields = draft.fields + ("n" to AppEventValue.Whole(1L)))
                }
            }
            // The sequence number is taken before the refusal check, so a refused event still uses
            // one.
            event =
                AppEvent(
                    eid,
                    id.nextSeq(),
                    at,
                    id.sid,
                    id.launch,
                    draft.kind,
                    draft.screen,
                    draft.name,
                    draft.outcome,
                    draft.ms,
                    draft.fid,
                    draft.fields,
                )
            val bytes = event.line()
            val refused = event.refusal(now, bytes.size)
            if (refused != null) {
                refusal = refused
                // A refusal during noteDropped is not counted again, which stops a summary from
                // reporting itself.
                return Taken(null to null, rejected = !noting)
            }
            val loaderScreen = draft.screen
            // The appear of a loader screen is held for up to 8000 ms, waiting for screenReady to
            // mark it.
            val loader = draft.kind == AppEventKind.ScreenAppear && loaderScreen != null && loaderScreen in ScreenReady.loaders
            if (loader && loaderScreen != null) {
                // A newer appear of the same loader replaces the old mark and releases its hold.
                readyPending[loaderScreen]?.let { st.release(it.first) }
                readyPending[loaderScreen] = eid to clock.monoMs()
            }
            queued = st.add(event, bytes, install, if (loader) 8000L else 0L)
            // Every event accepted by the store is also noted in the ring under its seq.
            ring?.note(bytes, event.seq)
            // A page change is computed only when a handler is set and the server has not
            // disallowed shots.
            if (replayShots != false && screenChangeHandler != null) {
                change = shotScreen(draft.kind, draft.screen, draft.name, draft.fields)
                    ?.let { ScreenChange(it, eid, event.sid, install, at) }
            }
            sinceUpload += 1
            inFront = foreground
            // Example: the 50th event since the last trigger starts a pending upload, provided it
            // arrives in the foreground.
            pendingUpload = inFront && sinceUpload >= PENDING_UPLOAD
            if (pendingUpload) sinceUpload = 0
            // Persist promptly during a short burst after going to the background.
            recentlyBehind =
                if (inFront) {
                    false
                } else {
                    val mono = clock.monoMs()
                    // If the app went behind without a recorded time, the burst starts now.
                    val since = behindSinceMono ?: mono
                    behindSinceMono = since
                    mono - since < BACKGROUND_BURST_MS
                }
        }
        // Recorded outside the lock, because recordLaunch calls take again.
        launched?.let { (launch, ms) -> recordLaunch(launch, false, ms) }
        // Persist is requested for urgent kinds, when the store asks for it, and during the first
        // BACKGROUND_BURST_MS behind.
        if (draft.kind.isUrgent || queued || recentlyBehind) schedulePersist()
        // Crashes, hangs and bug reports start an urgent upload in the foreground; otherwise the
        // pending trigger may start one.
        if (inFront && (draft.kind == AppEventKind.Crash || draft.kind == AppEventKind.Hang || draft.kind == AppEventKind.BugReport)) {
            scope.launch { upload(AppEventUploader.Trigger.Urgent) }
        } else if (pendingUpload) {
            scope.launch { upload(AppEventUploader.Trigger.Pending) }
        }
        return Taken(eid to event.sid, change = change)
    }

    private fun recordLaunch(
        launch: PendingLaunch,
        inBackground: Boolean,
        ms: Long?,
    ) {
        val context = synchronized(lock) { configuration?.launchContext }
        val extra: Map<String, AppEventValue> =
            if (context != null) {
                // A launch context hook that throws adds nothing; its keys replace cold, bg or
                // prior_exit if they share a name.
                runCatching { context() }.getOrNull() ?: emptyMap()
            } else {
                emptyMap()
            }
        take(
            AppEvent.Draft(
                AppEventKind.AppLaunch,
                ms = ms,
                fields =
                    mapOf(
                        "cold" to AppEventValue.Flag(launch.cold),
                        "bg" to AppEventValue.Flag(inBackground),
                        "prior_exit" to AppEventValue.Id(launch.priorExit.wire),
                    ) + extra,
            ),
            null,
        )
    }

    // One FrameStream event per window, named by the frame type.
    private fun recordStream(
        type: String,
        window: Stream,
    ) = record(
        AppEventKind.FrameStream,
        name = type,
        fields =
            mapOf(
                "n" to AppEventValue.Whole(window.n),
                "bytes" to AppEventValue.Whole(window.bytes),
                "max_gap_ms" to AppEventValue.Whole(window.maxGap),
            ),
    )

    private fun refuse(why: AppEventRefusal): AppEventRefusal {
        synchronized(lock) { refusal = why }
        noteDropped(AppEventDropReason.Rejected, 1)
        return why
    }

    /** Records one summary row for `n` dropped events; never recurses into itself. */
    private fun noteDropped(
        reason: AppEventDropReason,
        n: Int,
        why: String? = null,
        kind: String? = null,
    ) {
        // A non-positive count records nothing.
        if (n <= 0) return
        synchronized(lock) {
            // While a summary is being recorded, nested drop reports are lost rather than recorded
            // recursively.
            if (noting) return
            noting = true
        }
        try {
            val fields = HashMap<String, AppEventValue>()
            fields["n"] = AppEventValue.count(n)
            // Reason and kind are attached only when they pass the identifier rule.
            why?.takeIf { AppEventRules.isIdentifier(it) }?.let { fields["reason"] = AppEventValue.Id(it) }
            kind?.takeIf { AppEventRules.isIdentifier(it) }?.let { fields["kind"] = AppEventValue.Id(it) }
            // The summary goes through take like any event, so the switch and mode apply to it.
            take(AppEvent.Draft(AppEventKind.JournalDropped, name = reason.wire, fields = fields), null, null)
        } finally {
            synchronized(lock) { noting = false }
        }
    }

    // Reads a fault's n field: Whole 0 gives 1, Num 2.9 gives 2, and NaN, infinities or other
    // types give 1.
    private fun countOf(value: AppEventValue?): Long =
        when (value) {
            is AppEventValue.Whole -> maxOf(1L, value.value)
            is AppEventValue.Num ->
                if (abs(value.value) <= Double.MAX_VALUE) {
                    maxOf(1L, value.value.toLong())
                } else {
                    1L
                }

            else -> 1L
        }

    private fun note(dropped: AppEventStore.Dropped) {
        noteDropped(AppEventDropReason.Full, dropped.full)
        noteDropped(AppEventDropReason.HoldCap, dropped.holdCap)
        // Torn lines are reported as Rejected drops.
        noteDropped(AppEventDropReason.Rejected, dropped.torn)
    }

    /** Queues a persist on the writer; unforced requests collapse while one is queued. */
    private fun schedulePersist(
        force: Boolean = false,
        inFlightToo: Boolean = false,
    ) {
        // Without a store, the request is ignored.
        val st: AppEventStore
        synchronized(lock) {
            st = store ?: return
            // Unforced requests collapse while one is queued; forced ones are always queued.
            if (!force && persistQueued) return
            if (!force) persistQueued = true
        }
        writer.execute {
            if (!force) {
                // The flag is cleared when the job starts, so a request that arrives during the
                // persist queues another one.
                synchronized(lock) { persistQueued = false }
            }
            // Any drops the store reports are turned into summary rows.
            val dropped = st.persist(force, inFlightToo)
            if (!dropped.isEmpty) note(dropped)
        }
    }

    private suspend fun persistNow(
        force: Boolean = false,
        inFlightToo: Boolean = false,
    ) {
        // Suspends until the writer has run the persist; the continuation resumes on the writer
        // thread.
        val st = currentStore ?: return
        val dropped =
            suspendCoroutine<AppEventStore.Dropped> { continuation ->
                writer.execute { continuation.resume(st.persist(force, inFlightToo)) }
            }
        note(dropped)
    }

    private fun readOffState(): OffState? {
        val bytes = runCatching { disk.read(File(root, OFF_FILE)) }.getOrNull() ?: return null
        val parts = bytes.decodeToString().trim().split(' ').filter { it.isNotEmpty() }
        // The file holds "until dropped": "5000 12" gives until=5000 and dropped=12, and a missing
        // second part gives 0. An unreadable first part means no off state.
        val until = parts.firstOrNull()?.toLongOrNull() ?: return null
        return OffState(until, parts.getOrNull(1)?.toIntOrNull() ?: 0)
    }

    private fun writeOffState(
        until: Long,
        dropped: Int,
    ) {
        // Write failures are ignored, so the off state may not survive the process.
        runCatching {
            disk.replace(File(root, OFF_FILE), "$until $dropped\n".toByteArray())
        }
    }

    override fun uploaderCurrentInstall(): String? =
        synchronized(lock) {
            // The uploader gets no install while off or outside Collecting and Asking.
            if (on != true || mode != Mode.Collecting && mode != Mode.Asking) {
                null
            } else {
                identity?.install
            }
        }

    // The key may belong to the install or to an epoch descriptor from apply.
    override fun uploaderAccount(install: String): String? = synchronized(lock) { boundAccounts[install] }

    // A bearer token's account runs through the same binding and rotation as accountChanged.
    override fun uploaderSaw(auth: AppEventAuth) {
        (auth as? AppEventAuth.Bearer)?.let { apply(it.account) }
    }

    override fun uploaderDropped(
        reason: AppEventDropReason,
        count: Int,
    ) = noteDropped(reason, count)

    override fun uploaderRefused(
        why: String?,
        kind: String?,
        count: Int,
    ) = noteDropped(AppEventDropReason.Rejected, count, why, kind)

    // The version file is rewritten only when the wide flag changes, so 19 after 18 is not saved.
    override fun uploaderServerVersion(v: Int) {
        val wide = v >= 18
        if (wide == serverTakesWide) return
        serverTakesWide = wide
        runCatching { disk.replace(File(root, SERVER_VERSION_FILE), "$v\n".toByteArray()) }
    }

    // Records a Fault named upload.<kind> with the failure count, so repeats within SAME_FAULT_MS
    // merge into one event.
    override fun uploaderRecovered(
        kind: String,
        failures: Int,
        sinceOkMs: Long,
    ) = record(
        AppEventKind.Fault,
        name = "upload.$kind",
        ms = sinceOkMs.coerceAtLeast(0),
        fields = mapOf("site" to AppEventValue.Id("appeventuploader"), "n" to AppEventValue.count(failures)),
    )

    override fun uploaderServerSaidOff(retryMs: Long) {
        // The off period ends retryMs after now, on the wall clock.
        val until = clock.wallMs() + retryMs
        val st: AppEventStore?
        synchronized(lock) {
            mode = Mode.Off(until)
            offDropped = 0
            pendingShot = null
            faults.clear()
            st = store
        }
        // The store is suspended and its memory cleared, and the ring is erased.
        st?.setSuspended(true)
        st?.clearMemory()
        ring?.erase()
        // The off state is saved at once with no drops, so a restart restores Off.
        writeOffState(until, 0)
        // Shots turn off at once; mode Off also stops the tick loop and, here, the hang watch.
        setShots(false)
        syncHangWatch()
    }

    override fun uploaderShots(on: Boolean) = setShots(on)

    // Only acts while Asking, returning to Collecting and clearing the drop count.
    override fun uploaderServerAnswered() {
        val st: AppEventStore?
        val retain: Boolean
        synchronized(lock) {
            if (mode != Mode.Asking) return
            mode = Mode.Collecting
            offDropped = 0
            st = store
            retain = on == true
        }
        // The store resumes only if the switch is on.
        st?.setSuspended(!retain)
        // The saved off state is removed, ignoring failures.
        runCatching { disk.remove(File(root, OFF_FILE)) }
        schedulePersist()
        sayShots()
        syncHangWatch()
    }

    override fun uploaderPendingLink(): String? = synchronized(lock) { if (on == true) pendingLink else null }

    override fun uploaderLinkSent() = synchronized(lock) { pendingLink = null }

    companion object {
        /**
         * Matches a 36-character eid of lowercase hex and dashes, the same form the default
         * makeUuid produces.
         */
        private val EID = Regex("\"eid\":\"([0-9a-f-]{36})\"")

        /**
         * Default instance created on first use, with the default constructor arguments.
         */
        @JvmStatic val shared: AppEvents by lazy { AppEvents() }

        const val DEFAULT_ON = true
        const val ENDPOINT = "https://events.example/api/app-events"
        /**
         * Window within which repeated faults with the same key merge into one event.
         */
        const val SAME_FAULT_MS = 30_000L
        const val OFF_FILE = "off"
        /**
         * Limit for Retry answers and for Hold answers on one pending shot, each counted
         * separately.
         */
        const val SHOT_TRIES = 3
        const val SERVER_VERSION_FILE = "server-v"
        const val HEALTH_FILE = "health-at"

        /** Events kept while start has not finished. */
        const val PRE_START_LIMIT = 200
        /**
         * Length of one frame window, and also the quiet gap that closes a window early.
         */
        const val STREAM_WINDOW_MS = 10_000L
        const val DAY_MS = 86_400_000L

        /** Events buffered while asking the server after an off period. */
        const val ASK_LIMIT = 25

        /** Foreground events after which an upload is triggered. */
        const val PENDING_UPLOAD = 50
        /**
         * Default time didEnterBackground gives the uploader to finish.
         */
        const val BACKGROUND_BUDGET_MS = 10_000L
        /**
         * Events within this long after going behind persist promptly.
         */
        const val BACKGROUND_BURST_MS = 20_000L
        /**
         * Maximum stored batches per deliverInBackground call.
         */
        const val BG_BATCHES = 4
        /**
         * Minimum age of the oldest event before a background delivery uploads, unless the server
         * is being asked.
         */
        const val BG_OLDEST_MS = 15 * 60_000L
        /**
         * Minimum spacing between background uploads, tracked in BG_UPLOAD_FILE.
         */
        const val BG_UPLOAD_EVERY_MS = 30 * 60_000L
        const val BG_UPLOAD_FILE = "bg-upload-at"

        /** Name for a tap without a control name, at most 48 characters. */
        fun unnamed(
            screen: String?,
            style: AppEventTapStyle,
        ): String {
            val tail = ".unnamed.${style.wire}"
            // Example: a 14-character tail leaves 34 characters for the screen name.
            val room = 48 - tail.length
            val base = screen ?: "app"
            // A longer screen name is cut to that room, and trailing dots are removed.
            val trimmed = (if (base.length > room) base.take(room) else base).trimEnd('.')
            // A name that becomes empty falls back to app.
            return (if (trimmed.isNotEmpty()) trimmed else "app") + tail
        }

        /** The screen name a shot should be taken for, or null when the event does not change the page. */
        fun shotScreen(
            kind: AppEventKind,
            screen: String?,
            name: String?,
            fields: Map<String, AppEventValue>,
        ): String? =
            when (kind) {
                // A screen appear changes the page only when its screen passes the identifier
                // rule.
                AppEventKind.ScreenAppear -> {
                    screen?.takeIf { AppEventRules.isIdentifier(it) }
                }

                AppEventKind.MeetChapter -> {
                    // A meeting chapter counts only in its view phase: name notes gives
                    // meeting.notes, and an invalid result falls back to meeting.
                    if ((fields["phase"] as? AppEventValue.Id)?.raw == "view" && name != null) {
                        "meeting.$name".takeIf { AppEventRules.isIdentifier(it) } ?: "meeting"
                    } else {
                        null
                    }
                }

                AppEventKind.FlowStep -> {
                    // Example: onboarding.name.view gives onboarding.name. A step with nothing
                    // between the prefix and .view is ignored, and an invalid name falls back to
                    // onboarding.
                    if (name != null && name.startsWith("onboarding.") && name.endsWith(".view") && name.length > "onboarding.".length + ".view".length) {
                        name
                            .dropLast(".view".length)
                            .takeIf { AppEventRules.isIdentifier(it) }
                            ?: "onboarding"
                    } else {
                        null
                    }
                }

                else -> {
                    null
                }
            }
    }
}

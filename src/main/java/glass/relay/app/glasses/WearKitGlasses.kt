/*
 * Connects the phone to a pair of AI glasses through a vendor BLE SDK, and exposes their link
 * status, microphone, camera, album import, speaker volume, self-reported facts and software
 * updates behind the AIGlasses interface. start() subscribes to the connector's state and error
 * streams and calls look(). look() either picks an address for reachAt()/connectAt() or scans by
 * name, and onConnector() turns every SDK state into a move of the shared _status flow that
 * reach(), Mic and Shutter all read. Many SDK manager calls are posted to the main Looper while
 * the calling thread waits on a CountDownLatch with a timeout, so those blocking methods are for
 * worker threads. The lazily built kit, connectedAtMs and the work state that Shutter records are
 * shared by the outer class and both inner classes.
 */
package glass.relay.app.glasses

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.galvozo.devicemanager.DeviceCommManager
import com.galvozo.devicemanager.cmd.Request
import com.galvozo.devicemanager.cmd.request.AIRecordStateRequest
import com.galvozo.devicemanager.models.AIPicPackage
import com.polidea.rxandroidble3.RxBleClient
import com.polidea.rxandroidble3.exceptions.BleDisconnectedException
import com.polidea.rxandroidble3.exceptions.BleGattException
import com.polidea.rxandroidble3.exceptions.BleScanException
import com.pritezo.aibuds.earphone.ABMateManager
import com.pritezo.wearkit.abmate.WKAbMateKit
import com.pritezo.wearkit.apis.ability.speech.WKSpeechAiAbility
import com.pritezo.wearkit.apis.exception.WKFileTransferException
import com.pritezo.wearkit.apis.exception.WKOperationException
import com.pritezo.wearkit.apis.internal.DataShareManager
import com.pritezo.wearkit.apis.model.WKBattery
import com.pritezo.wearkit.apis.model.core.WKDeviceType
import com.pritezo.wearkit.apis.model.core.WKScanResult
import com.pritezo.wearkit.apis.model.speech.WKSpeechSession
import com.pritezo.wearkit.apis.provider.WKProvider
import com.pritezo.wearkit.base.BluetoothHelper
import com.pritezo.wearkit.base.connector.AuthMode
import com.pritezo.wearkit.base.connector.ConnectorError
import com.pritezo.wearkit.base.connector.ConnectorState
import glass.relay.app.telemetry.Diag
import glass.relay.bridge.capture.AudioFrame
import glass.relay.bridge.capture.OpusDecoder
import glass.relay.bridge.diagnostics.GlassesEvents
import glass.relay.bridge.diagnostics.GlassesMicEvents
import glass.relay.bridge.glasses.AIGlassesLink
import glass.relay.bridge.glasses.AIGlassesStatus
import glass.relay.bridge.glasses.AIGlassesStill
import glass.relay.bridge.glasses.AIPicAssembler
import glass.relay.bridge.glasses.GlassesAddress
import glass.relay.bridge.glasses.GlassesBLEPhoto
import glass.relay.bridge.glasses.GlassesCallAside
import glass.relay.bridge.glasses.GlassesCamera
import glass.relay.bridge.glasses.GlassesCameraWords
import glass.relay.bridge.glasses.GlassesDecodeLane
import glass.relay.bridge.glasses.GlassesMediaSource
import glass.relay.bridge.glasses.GlassesMicRefusal
import glass.relay.bridge.glasses.GlassesMicStream
import glass.relay.bridge.glasses.GlassesNearby
import glass.relay.bridge.glasses.GlassesOpusPackets
import glass.relay.bridge.glasses.GlassesPhoto
import glass.relay.bridge.glasses.GlassesPullFailed
import glass.relay.bridge.glasses.GlassesRefusal
import glass.relay.bridge.glasses.GlassesSdkLink
import glass.relay.bridge.glasses.GlassesShutter
import glass.relay.bridge.glasses.GlassesSoundFault
import glass.relay.bridge.glasses.GlassesVolumes
import glass.relay.bridge.glasses.GlassesWork
import glass.relay.bridge.glasses.HeardPair
import glass.relay.bridge.glasses.PullEvent
import glass.relay.bridge.glasses.PullLink
import glass.relay.bridge.glasses.PullWhy
import glass.relay.bridge.glasses.SharedGlassesStream
import glass.relay.bridge.meet.MeetLanguage
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.exceptions.CompositeException
import java.io.File
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The AI Glasses over the vendor SDK — reach them, listen, shoot, refuse with reasons.
 */
class WearKitGlasses(
    private val app: Application,
    private val pairedName: () -> String?,
    private val letGo: () -> Boolean = { false },
    private val rememberedAddress: () -> String? = { null },
    private val remember: (String) -> Unit = {},
    private val stepCallAside: () -> (() -> Unit)? = { null },
) : AIGlasses {

    // The single source of link, name and battery state; it is only written through setStatus, so
    // every change is also reported to GlassesEvents.
    private val _status = MutableStateFlow(AIGlassesStatus())
    // A read-only view for callers; reach() suspends on it with first() to learn when an attempt
    // settles.
    override val status: StateFlow<AIGlassesStatus> = _status

    /** The process posture handed to the SDK; [inFront] moves it. */
    private val lifecycle = WearKitGlassesLifecycle1()

    /** One subscription per thing the kit tells us; `stop()` drops them all. */
    private val running = CompositeDisposable()
    // Turns raw connector states and errors into AIGlassesLink moves and failure marks; stop()
    // resets it so a new session starts from a clean slate.
    private val sdkLink = GlassesSdkLink()

    // Makes start() subscribe to the connector only once per start/stop cycle; stop() clears it so
    // the next start() subscribes again.
    @Volatile private var started = false

    /** The SDK, built on first use. */
    private val kit: WKAbMateKit by lazy {
        // One RxBleClient is created for the kit's lifetime, because the lazy block runs only on
        // first access to kit.
        val client = RxBleClient.create(app)
        // The builder sets the clock automatically but not the language, gets no providers, and
        // gets a health-data manager that holds nothing (see noHealthData).
        WKAbMateKit.Builder(app, lifecycle, client)
            .setAutoSetTime(true)
            .setAutoSetLanguage(false)
            .build(lazy { noHealthData() }, arrayOf<WKProvider>(), BluetoothHelper.newInstance(app, SDK_TAG))
            as WKAbMateKit
    }

    // The scan for the paired name that is in flight, if any; a non-disposed value makes look(),
    // nearby() and onConnector() treat the glasses as being looked for.
    @Volatile private var scan: Disposable? = null
    // Set only while pullAlbum() waits, so the importer's cancel() can dispose the transfer from
    // another thread.
    @Volatile private var pulling: Disposable? = null

    /** The address the SDK was last asked to connect to. */
    @Volatile private var target: String? = null

    /** Where the last attempt failed: an address, or "scan". */
    @Volatile private var failedAt: String? = null

    /** When the link last came up. */
    @Volatile private var connectedAtMs = 0L

    /** True while connect() runs, so the connector dropping its old session does not read as Off. */
    @Volatile private var switching = false
    // A lock that serialises look() and the reach made after a scan finds the pair, so two callers
    // cannot both choose an address and start connect().
    private val looking = Any()

    /** Scheduled hand-offs for the shared mic stream, off the main thread. */
    private val handoffs: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { task ->
        Thread(task, "relay-glasses-mic").apply { isDaemon = true }
    }

    /** Where the glasses' audio is decoded. */
    private val decoding: ExecutorService = Executors.newSingleThreadExecutor { task ->
        Thread(task, "relay-glasses-decode").apply { isDaemon = true }
    }

    // The shared mic wraps Mic; its delayed hand-offs run on the handoffs thread, and runCatching
    // turns a schedule that throws into a failed Result instead of an exception. Start events are
    // reported with the model derived from the current status name.
    override val mic: SharedGlassesStream = SharedGlassesStream(
        Mic(),
        { ms, task ->
            runCatching { handoffs.schedule(Runnable { task() }, ms, TimeUnit.MILLISECONDS) }
        },
        { Diag.i("RelayVoice", it) },
        { door, refusal, waitedMs ->
            GlassesMicEvents.started(door, refusal, waitedMs, GlassesEvents.model(_status.value.name))
        },
    )

    // Kept as a Shutter because workStateNow() and onConnector() cast camera to Shutter to reach
    // lastWorkState and watch().
    override val camera: GlassesCamera = Shutter()

    override val importer: GlassesMediaSource = object : GlassesMediaSource {
        override val asksBusyAgain = true

        // Available only with a live link and a file ability that says it is supported; a throw
        // from the support check counts as not available.
        override fun available() =
            _status.value.connected && runCatching { kit.fileAbility.compat.isSupport() }.getOrNull() == true

        // The pull is wrapped in a FilesFetch command whose why-mapper turns a GlassesPullFailed
        // into its wire reason, SDK code and the work the glasses were busy with.
        override fun pull(dir: File, events: (PullEvent) -> Unit) {
            GlassesEvents.command(
                GlassesEvents.Command.FilesFetch,
                why = { e ->
                    (e as? GlassesPullFailed)?.let { failed ->
                        GlassesEvents.Why(failed.why.wire, failed.code, failed.held?.wire)
                    }
                },
            ) {
                // pullAlbum() throws on any failure or cancellation, so the success below is
                // reached only after the SDK completed the pull.
                pullAlbum(dir, events)
                Result.success(Unit)
            }
        }

        /** Dropping the subscription ends the pull. */
        override fun cancel() { pulling?.dispose() }

        /** Read live: the glasses may be busy whether or not anything was asked of them. */
        override fun busyWith(): GlassesWork? = GlassesWork.of(workStateNow())
    }

    /** The SDK's manager calls are posted here, on the main Looper. */
    private val volumeMain = Handler(Looper.getMainLooper())

    // The update is atomic, but the link that gets reported is read afterwards, so it can already
    // include a change made by another thread in between.
    private fun setStatus(change: (AIGlassesStatus) -> AIGlassesStatus) {
        _status.update(change)
        _status.value.let { s ->
            GlassesEvents.linkMoved(s.link, s.name)
        }
    }

    /**
     * The glasses' work state, asked fresh when it can be — or what they pushed last, when the main thread cannot be
     * parked or no manager is there. Null without a connection.
     */
    private fun workStateNow(): Int? {
        // Without a link there is nothing to ask and no pushed state worth trusting.
        if (!_status.value.connected) return null
        // The last value the glasses pushed; it is the answer whenever a fresh reading cannot be
        // had.
        val held = (camera as Shutter).lastWorkState
        // On the main thread the posted query could not run while this thread waits on the latch,
        // so only the pushed value is used there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            val manager = runCatching { kit.rawSDK.abMateManager }.getOrNull()
            if (manager != null) {
                val answered = CountDownLatch(1)
                val asked = AtomicReference<Int?>(null)
                // The query has to run on the main Looper; the success callback stores the state,
                // while the failure callback or a throw only releases the latch and leaves the
                // stored state null.
                volumeMain.post {
                    try {
                        manager.getGlassWorkState(
                            { status -> asked.set(status); answered.countDown() },
                            { answered.countDown() },
                        )
                    } catch (e: Exception) {
                        Diag.swallowed("wearkitglasses.workstate", e)
                        answered.countDown()
                    }
                }
                // Waits at most WORK_STATE_WAIT_MS (2000 ms); on timeout asked is still null and
                // the pushed value is returned.
                answered.await(WORK_STATE_WAIT_MS, TimeUnit.MILLISECONDS)
                return asked.get() ?: held
            }
        }
        return held
    }

    override fun start() {
        // When letGo() says true, nothing is subscribed and no connection is sought.
        if (letGo()) return
        val already = synchronized(this) { started.also { started = true } }
        if (already) {
            // A repeat call only starts a new look when the link has fallen to Off, so callers can
            // call start() freely.
            if (_status.value.link == AIGlassesLink.Off) look()
            return
        }
        // Connector states flow into onConnector(), which decides the link; the error handler only
        // logs, so a failing stream leaves the status as it was.
        running.add(kit.connector.observeConnectorState().subscribe(
            ::onConnector,
            { log("connector: ${it.message}") },
        ))
        // Connector errors feed onConnectorError(), which records which address failed so the next
        // look can move on.
        running.add(kit.connector.observeConnectorError().subscribe(
            ::onConnectorError,
            { log("connector errors: ${it.message}") },
        ))
        // The first look happens only after both streams are subscribed, so no state or error from
        // the first connect is missed.
        look()
    }

    override fun stop() {
        // Cleared first so a start() after this returns subscribes afresh.
        started = false
        scan?.dispose()
        // The mic is stopped before the connector closes, while its session release and stop
        // request can still go out.
        mic.stop()
        // clear() disposes every subscription held, including the battery watch, and leaves
        // running usable for the next start().
        running.clear()
        // A reach still under way is noted as let go.
        if (_status.value.link == AIGlassesLink.Connecting || _status.value.link == AIGlassesLink.Looking) {
            // Recorded only when the link was Connecting or Looking, so a stop from an idle or
            // connected state adds no connect note.
            GlassesEvents.noteConnect(GlassesEvents.ConnectNote("let_go"))
        }
        // Closing can throw when the kit is in an odd state; stop() still goes on to reset the
        // local bookkeeping.
        runCatching { kit.connector.close() }
        sdkLink.reset()
        // Forgetting target and failedAt means the next look starts again from the first way
        // GlassesAddress offers.
        target = null
        failedAt = null
        setStatus { it.withLink(AIGlassesLink.Off) }
    }

    override fun inFront(front: Boolean) = lifecycle.setForeground(front)

    /**
     * Go get the glasses and come back when they are connected or the attempt settled, waiting at most [timeoutMs]
     * plus the SDK's own connect time.
     *
     * @return success only with the glasses connected now; otherwise a case-typed refusal
     */
    override suspend fun reach(timeoutMs: Long): Result<Unit> {
        // letGo() wins over everything, even an existing connection.
        if (letGo()) return Result.failure(AIGlassesStill.notConnected)
        // Already connected: success without touching the connector.
        if (_status.value.connected) return Result.success(Unit)
        // start() subscribes if needed and runs a look, which may set the link to Connecting or
        // Looking before the wait below begins.
        start()
        val paired = pairedName()
        // Without a paired name or the Bluetooth permissions no attempt can begin, so the refusal
        // comes at once instead of after the wait.
        if (paired.isNullOrBlank() || !mayUseBluetooth()) {
            return Result.failure(GlassesRefusal(
                GlassesRefusal.Kind.NotConnected, AIGlassesStill.notConnected.message ?: "",
                "no pair, or no Bluetooth permission",
            ))
        }
        // Whether the link has moved yet: only then does a return to Off end the attempt.
        var began = _status.value.link != AIGlassesLink.Off
        // The budget is 47 000 ms plus the caller's timeout; for example a timeoutMs of 3 000
        // waits at most 50 000 ms.
        val waitMs = 47_000L + timeoutMs
        // withTimeoutOrNull yields null when the budget runs out, which lands in the else branch
        // below.
        val settled = withTimeoutOrNull(waitMs) {
            // first() sees the current value first: from Off, a later Looking marks began, and a
            // return to Off after that settles the wait as a failed attempt.
            status.first {
                if (it.link != AIGlassesLink.Off) began = true
                it.link == AIGlassesLink.Connected || (began && it.link == AIGlassesLink.Off)
            }
        }
        // Connected is success, Off after a move is a finished failure, and a timeout or any other
        // link means the SDK is still trying.
        return when (settled?.link) {
            AIGlassesLink.Connected -> Result.success(Unit)
            AIGlassesLink.Off -> Result.failure(GlassesRefusal(
                GlassesRefusal.Kind.NotConnected, AIGlassesStill.notConnected.message ?: "",
                "the attempt ended without them",
            ))
            else -> Result.failure(GlassesRefusal(
                GlassesRefusal.Kind.NotConnected, AIGlassesStill.notConnected.message ?: "",
                "still connecting after $waitMs ms; the SDK keeps trying",
            ))
        }
    }

    /** Look for the pair and connect, if it's nearby. Cheap to call on every permission grant. */
    private fun look() {
        // Held for the whole decision, so the address choice and the connect call cannot
        // interleave with a scan result.
        synchronized(looking) {
            val paired = pairedName()
            // The same checks as reach(); with neither a pair nor permission, the link is forced
            // to Off.
            if (paired.isNullOrBlank() || !mayUseBluetooth()) {
                // Only note the cut when the link was actually moving.
                if (_status.value.link != AIGlassesLink.Off) {
                    GlassesEvents.noteConnect(
                        GlassesEvents.ConnectNote(if (!paired.isNullOrBlank()) "no_permission" else "no_pair"),
                    )
                }
                // With no pair left, drop whatever the SDK still holds.
                if (paired.isNullOrBlank() && kit.connector.connectorState != ConnectorState.DISCONNECTED) {
                    // Closing is wrapped because it may throw; target and failedAt are cleared so
                    // a future pair starts fresh.
                    runCatching { kit.connector.close() }
                    target = null
                    failedAt = null
                }
                setStatus { it.withLink(AIGlassesLink.Off) }
                return
            }
            // While the connector is connected, connecting or pre-connected, a new look would only
            // disturb it; PRE_CONNECTING falls through so reachAt() can hurry it.
            when (kit.connector.connectorState) {
                ConnectorState.CONNECTED, ConnectorState.CONNECTING, ConnectorState.PRE_CONNECTED -> return
                else -> Unit
            }
            // A scan still running will call reachAt() itself when it finds the pair.
            scan?.let { if (!it.isDisposed) return }
            // The candidates come from the paired name, the remembered address and the bonded
            // devices; failedAt is passed so GlassesAddress.next can choose with the last failure
            // in view.
            val address = GlassesAddress.next(
                GlassesAddress.ways(paired, rememberedAddress(), bonded()),
                failedAt,
            )
            // A null answer or the token "scan" means no address to try, so the pair is looked for
            // over the air by name.
            if (address != null && address != "scan") reachAt(address, paired) else scanFor(paired)
        }
    }

    /** Ask the SDK to reach an address, unless it is already working on that one. */
    private fun reachAt(address: String, paired: String) {
        // The current connector state decides whether this address is already being handled.
        val state = kit.connector.connectorState
        when {
            // The SDK is waiting before it retries this same address; reconnect() asks it to try
            // now.
            address == target && state == ConnectorState.PRE_CONNECTING -> {
                log("asking the SDK to reach \"$paired\" at ${GlassesAddress.masked(address)} now, not at the end of its wait")
                runCatching { kit.connector.reconnect() }
            }
            // The same address is already connecting or connected, so a second connect() would
            // only reset it.
            address == target && state != ConnectorState.DISCONNECTED && state != ConnectorState.PRE_CONNECTING -> Unit
            else -> connectAt(address, paired)
        }
    }

    /** One connect(), which the SDK keeps retrying until the glasses answer. */
    private fun connectAt(address: String, paired: String) {
        // Every path into connect() is logged with a masked address.
        log("reaching \"$paired\" at ${GlassesAddress.masked(address)}; the SDK keeps at it until they answer")
        // heldElsewhere() runs before connect() moves the connector, because it answers only while
        // the connector is DISCONNECTED.
        GlassesEvents.noteConnect(GlassesEvents.ConnectNote(null, null, null, null, heldElsewhere(address)))
        // Connecting is shown with the paired name before connect() runs, which may block.
        setStatus { it.withLink(AIGlassesLink.Connecting, paired) }
        // Set before connect() so any error it raises is attributed to this address in
        // onConnectorError().
        target = address
        runCatching { kit.rawSDK.bluetoothHelper.addDeviceCached(address) }
        // While true, onConnector() ignores Off, which the connector reports when it drops the old
        // session on the way to the new one.
        switching = true
        try {
            // Any exception is only logged and noted; switching is cleared in finally either way.
            kit.connector.connect(WKDeviceType.AB_MATE, address, AuthMode.AUTO, null, USER_ID)
        } catch (e: Exception) {
            log("connect at ${GlassesAddress.masked(address)} threw ${e.javaClass.simpleName}: ${e.message}")
            Diag.swallowed("wearkitglasses.connect", e)
        } finally {
            switching = false
        }

        // connect() returned and the link did not move.
        if (kit.connector.connectorState == ConnectorState.DISCONNECTED) setStatus { it.withLink(AIGlassesLink.Off) }
    }

    /** Whether the phone already holds a GATT link to this address; null when not asked or not known. */
    private fun heldElsewhere(address: String): Boolean? {
        try {
            // Only asked while the connector is disconnected; otherwise the answer would mostly
            // reflect the SDK's own link.
            if (kit.connector.connectorState != ConnectorState.DISCONNECTED) return null
            val manager = app.getSystemService(BluetoothManager::class.java)
            val device = manager?.adapter?.getRemoteDevice(address)
            if (manager != null && device != null) {
                // True when the phone holds a GATT connection to this address outside the
                // connector; any exception leaves the answer null.
                return manager.getConnectionState(device, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED
            }
        } catch (e: Exception) {
            // No permission or a malformed address: no answer.
        }
        return null
    }

    /** What this phone has bonded, by name. */
    private fun bonded(): List<GlassesAddress.Bonded> = try {
        // Devices without a readable name are dropped; a missing permission yields an empty list
        // instead of an exception.
        app.getSystemService(BluetoothManager::class.java)?.adapter?.bondedDevices
            .orEmpty().mapNotNull { device ->
                device.name?.let { name ->
                    GlassesAddress.Bonded(name, device.address)
                }
            }
    } catch (e: SecurityException) { emptyList() }

    private fun scanFor(paired: String) {
        // Looking is set before the scan starts, and onConnector() keeps it while the scan
        // subscription stays live.
        setStatus { it.withLink(AIGlassesLink.Looking, paired) }
        // Only one scan runs; a previous one is disposed before the new one is stored.
        scan?.dispose()

        // Scans for SCAN_SECONDS (12 s) and keeps the first result whose name contains the paired
        // name, ignoring case; a paired name of "relay" matches a device named "Relay-01".
        scan = kit.scanner.scan(WKDeviceType.AB_MATE, SCAN_SECONDS, false, false)
            .filter { found -> found.name?.contains(paired, ignoreCase = true) == true }
            .firstElement()
            .subscribe(
                { found ->
                    log("found ${found.name}")
                    // Cleared before reaching, so the gates in look() and onConnector() no longer
                    // see a scan under way.
                    scan = null
                    // Taken under the same lock as look(), since this callback runs on the
                    // scanner's thread.
                    synchronized(looking) { reachAt(found.device.address, found.name ?: paired) }
                },
                { e ->
                    log("scan failed: ${e.javaClass.simpleName}")
                    // Marks the scan as the failed way, so the next look hands "scan" to
                    // GlassesAddress.next.
                    scan = null; failedAt = "scan"
                    GlassesEvents.noteConnect(GlassesEvents.ConnectNote(
                        GlassesSdkLink.why(e.javaClass.simpleName),
                        "scan",
                        (e as? BleScanException)?.reason,
                    ))
                    setStatus { it.withLink(AIGlassesLink.Off) }
                },
                {
                    // firstElement() completes empty when nothing matched before the scan ended;
                    // that counts as not found.
                    log("no AI Glasses named like \"$paired\" nearby")
                    scan = null; failedAt = "scan"
                    GlassesEvents.noteConnect(GlassesEvents.ConnectNote("not_found", "scan"))
                    setStatus { it.withLink(AIGlassesLink.Off) }
                },
            )
    }

    /**
     * What ABMate glasses are in the air, by name. Nothing is paired; the scan runs only while the connector is not
     * already talking or looking.
     */
    override suspend fun nearby(seconds: Int): List<HeardPair> {
        // Without the Bluetooth permissions the answer is an empty list, never an exception.
        if (!mayUseBluetooth()) return emptyList()
        val state = runCatching { kit.connector.connectorState }.getOrNull()
        val alreadyTalking = state == ConnectorState.CONNECTED ||
            state == ConnectorState.CONNECTING || state == ConnectorState.PRE_CONNECTED
        // Scanning now would disturb a live or pending connection or compete with the paired scan,
        // so nothing is reported.
        if (alreadyTalking || scan?.isDisposed == false) return emptyList()
        // The latch wait below blocks, so it runs on the IO dispatcher.
        return withContext(Dispatchers.IO) {
            val heard = CopyOnWriteArrayList<HeardPair>()
            val done = CountDownLatch(1)
            // Every result is kept during the window; GlassesNearby.heard turns them into pairs
            // afterwards.
            val listening = kit.scanner.scan(WKDeviceType.AB_MATE, seconds, false, false)
                .subscribe(
                    WearKitGlassesNearby2Listening1(heard),
                    WearKitGlassesNearby2Listening2(this@WearKitGlasses, done),
                ) { done.countDown() }
            try {
                // Polls every 250 ms so cancelling the coroutine makes ensureActive() throw, and
                // finally still disposes the scan.
                while (!done.await(250, TimeUnit.MILLISECONDS)) ensureActive()
            } finally {
                listening.dispose()
            }
            // The list is taken after the scan is disposed, so no late result can change it.
            GlassesNearby.heard(heard.toList()).also {
                log("nearby scan heard ${it.size} ABMate ${if (it.size == 1) "pair" else "pairs"}")
            }
        }
    }

    private fun onConnector(state: ConnectorState) {
        // Unknown state names are ignored.
        val event = GlassesSdkLink.Sdk.of(state.name) ?: return
        // sdkLink decides which link the raw state means; only the three cases below act on it.
        val link = sdkLink.moved(event)
        when (link) {
            AIGlassesLink.Connected -> {
                // A connection clears the failed way and records connectedAtMs, which
                // Mic.supportsSpeech() counts from.
                failedAt = null
                connectedAtMs = SystemClock.elapsedRealtime()
                // The address that brought the glasses back is the one remembered.
                runCatching { kit.connector.device?.address }.getOrNull()?.let(remember)
                // Connected is published before the camera watch and battery reads are set up, so
                // they find connected() true.
                setStatus { it.withLink(AIGlassesLink.Connected) }
                (camera as Shutter).watch()
                // The previous battery subscriptions are removed from running, which disposes
                // them, so one reconnect does not leave two watches.
                batteryWatch?.let(running::remove)
                batteryWatch = CompositeDisposable(
                    kit.batteryAbility.requestBattery()
                        .subscribe(::onBattery) { log("battery: ${it.message}") },
                    kit.batteryAbility.observeBatteryChange()
                        .subscribe(::onBattery) { log("battery: ${it.message}") },
                ).also(running::add)
            }
            AIGlassesLink.Off -> {
                // The connector dropping its old session inside connect() is not a disconnect.
                if (switching) return
                // A scan under way keeps the Looking state.
                if (scan?.isDisposed != false) setStatus { it.withLink(AIGlassesLink.Off) }
            }
            else -> setStatus { it.withLink(link) }
        }
    }

    // Replaced on every connection and disposed by stop() through running.
    @Volatile private var batteryWatch: Disposable? = null

    private fun onConnectorError(error: ConnectorError) {
        // A CompositeException is reduced to its first inner exception, so the class name and
        // status describe the real cause.
        val cause = (error.throwable as? CompositeException)?.exceptions?.firstOrNull()
            ?: error.throwable
        // Each Ble exception carries its own code: the disconnect state, the GATT status or the
        // scan reason.
        val status: Int? = when (cause) {
            is BleDisconnectedException -> cause.state
            is BleGattException -> cause.status
            is BleScanException -> cause.reason
            else -> null
        }
        // sdkLink.failed() returns null for a drop that is only logged; otherwise a mark with why,
        // stage and status.
        val marked = sdkLink.failed(cause.javaClass.simpleName, status, error.retryContinue)
        if (marked == null) {
            log("the glasses' link dropped (${GlassesSdkLink.why(cause.javaClass.simpleName)}); the SDK reconnects by itself")
            return
        }
        // The failing address becomes failedAt, so the next look passes it to GlassesAddress.next.
        failedAt = target
        GlassesEvents.noteConnect(GlassesEvents.ConnectNote(
            marked.why, marked.stage, marked.status, error.retryNumber,
        ))
        log("connect at ${target?.let(GlassesAddress::masked) ?: "an address"} failed in ${marked.stage}: " +
            "${marked.why}${marked.status?.let { " $it" }.orEmpty()}, try ${error.retryNumber}" +
            if (error.retryContinue) "; the SDK tries again" else "; the SDK stops there")
    }

    private fun onBattery(battery: WKBattery) {
        // A push that arrives after the link is gone leaves the status untouched.
        setStatus { if (!it.connected) it else it.withBattery(battery.percentage, battery.isCharging) }
    }

    /** True when the adapter cannot say otherwise. */
    private fun bluetoothOn(): Boolean =
        try {
            // A missing manager or adapter, or an exception, counts as on, so only an adapter that
            // reports disabled blocks the camera's connect.
            app.getSystemService(BluetoothManager::class.java)?.adapter?.isEnabled ?: true
        } catch (e: Exception) {
            true
        }

    private fun mayUseBluetooth(): Boolean {
        // From Android 12 (API 31) scanning and connecting each need their own permission; before
        // that, fine location covers BLE scans.
        val needed = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            listOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        return needed.all { app.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
    }

    /**
     * Pull the glasses' whole album into [dir], reporting as it goes. Blocks until the SDK ends the pull; a failure is
     * thrown as [GlassesPullFailed] with the SDK's error codes along the cause chain.
     */
    private fun pullAlbum(dir: File, events: (PullEvent) -> Unit) {
        // The directory is created if needed; the latch is released by completion, error or
        // dispose.
        dir.mkdirs()
        val finished = CountDownLatch(1)
        var failure: Throwable? = null
        log("RelayImport: pulling the album into ${dir.name}")
        // Progress items that PullEvent.of cannot map are dropped.
        pulling = kit.fileAbility.pullFiles(dir)
            .doOnDispose {
                // A dispose from cancel() that ends the pull without an error is turned into a
                // CancellationException, so the caller sees a failure and not a complete import.
                if (failure == null) failure = CancellationException("the import was cancelled")
                finished.countDown()
            }
            .subscribe(
                WearKitGlassesPullAlbum2(events, this),
                {
                    failure = it
                    finished.countDown()
                },
                { finished.countDown() },
            )
        // Waits with no timeout; only completion, error or cancel() releases it, and the calling
        // thread stays blocked until then.
        finished.await()
        // Cleared so a cancel() after the pull has ended has nothing to dispose.
        pulling = null
        failure?.let {
            // Walks at most 8 causes, recording each class name and any SDK error code, so a loop
            // in the cause chain cannot run forever.
            val chain = generateSequence(it) { link -> link.cause }
                .take(8)
                .map { link ->
                    val code = when (link) {
                        is WKFileTransferException -> link.errorCode
                        is WKOperationException -> link.errorCode
                        else -> null
                    }
                    PullLink(link.javaClass.name, code)
                }
                .toList()
            // When the glasses were busy, say with what.
            val failed = GlassesPullFailed.of(
                chain, it,
                if (PullWhy.of(chain) == PullWhy.Busy) GlassesWork.of(workStateNow()) else null,
            )
            Diag.state(
                TAG,
                "RelayImport: the SDK ended the pull \u2014 " +
                    "${failed.why.wire}${failed.code?.let { code -> " (code $code)" }.orEmpty()}: " +
                    "${it.javaClass.simpleName}: ${it.message}",
            )
            // The thrown GlassesPullFailed is what the importer's why-mapper reads.
            throw failed
        }
    }

    // ───── speaker volume ─────

    /** What the glasses' speaker is set to. null without a connection or a reading. */
    override fun volumes(): GlassesVolumes? {
        if (!_status.value.connected) return null
        val v = runCatching {
            // The last volume the manager holds; any missing link in the chain gives null.
            kit.rawSDK.abMateManager.repository.deviceCommManager.currentVolume.value
        }.getOrNull() ?: return null
        // The system, media and call volumes are passed to GlassesVolumes.fromPair in that order.
        return GlassesVolumes.fromPair(v.systemVolume, v.mediaVolume, v.callVolume)
    }

    /**
     * Move the glasses' own volumes, one write at a time, each waited on for the glasses' answer.
     *
     * @return null when every write was confirmed; otherwise why not
     */
    override fun setVolumes(wanted: GlassesVolumes): GlassesSoundFault? {
        // No link means no write is attempted.
        if (!_status.value.connected) return GlassesSoundFault.NotConnected
        val manager = runCatching { kit.rawSDK.abMateManager }.getOrNull()
            ?: return GlassesSoundFault.CannotSet
        // Only an explicit 0 says the glasses take no volume control.
        val supported = runCatching {
            // A null reading or a throw counts as supported, so only a reported 0 refuses.
            manager.repository.deviceCommManager.isSupportVolumeControl.value ?: 1
        }.getOrDefault(1)
        if (supported == 0) return GlassesSoundFault.CannotSet
        // GlassesVolumes.writes compares the current reading with the wanted volumes to decide
        // which writes to make; they go out one at a time, in order.
        for ((kind, value) in GlassesVolumes.writes(volumes(), wanted)) {
            val landed = CountDownLatch(1)
            val confirmed = AtomicBoolean(false)
            // The manager is called on the main thread; wait here for its answer.
            volumeMain.post {
                try {
                    manager.setGlassVolume(
                        kind.wire,
                        value,
                        { confirmed.set(true); landed.countDown() },
                        { landed.countDown() },
                    )
                } catch (e: Exception) {
                    log("setGlassVolume(${kind.wire}, $value) threw ${e.javaClass.simpleName}: ${e.message}")
                    landed.countDown()
                }
            }
            // Waits up to 3 s; a failure callback, a throw or no answer all leave confirmed false.
            val answered = landed.await(3, TimeUnit.SECONDS)
            log("RelayVolume: set $kind to $value -> ok=${confirmed.get()}${if (answered) "" else " (no answer in 3 s)"}")
            // The first write not confirmed stops the rest, so later volumes are left as they
            // were.
            if (!confirmed.get()) return GlassesSoundFault.DidNotChange
        }
        return null
    }

    // ───── diagnostic footprint ─────

    /** What the glasses report about themselves — each side independent, null where they cannot be read. */
    override fun facts(): GlassesFacts {
        if (!_status.value.connected) return GlassesFacts()
        val repository = runCatching { kit.rawSDK.abMateManager.repository }.getOrNull()
            ?: return GlassesFacts()
        // A firmware value of zero or less is treated as unread.
        val firmware = runCatching { repository.deviceFirmwareVersion.value }.getOrNull()?.takeIf { it > 0 }
        // The model is trimmed; a blank one becomes null.
        val model = runCatching { repository.glassDeviceModel.value }.getOrNull()?.trim()?.takeIf { it.isNotEmpty() }
        return GlassesFacts(firmware?.toString(), model)
    }

    // ───── software update ─────

    override fun canUpdateSoftware(): Boolean = _status.value.connected

    /**
     * Deliver an OTA package over the current link, reporting progress through [onProgress]. Blocks; the mic is
     * paused for the delivery and resumed after it.
     */
    override fun updateSoftware(file: File, onProgress: (Int) -> Unit): Result<Unit> {
        if (!_status.value.connected) return Result.failure(AIGlassesStill.notConnected)
        // The pause returns a handle that resume() takes back, so the mic comes back to the state
        // it had before the update.
        val parked = mic.pause("a software update", true)
        try {
            // blockingAwait() holds this thread until the OTA stream ends; each progress value is
            // handed to onProgress as it comes.
            return runCatching {
                kit.otaAbility.ota(file)
                    .doOnNext { onProgress(it) }
                    .ignoreElements()
                    .blockingAwait()
                log("RelayOTA: ${file.name} delivered")
            }.onFailure { log("RelayOTA: ${file.name} failed: ${it.javaClass.simpleName}: ${it.message}") }
        } finally {
            // Resumed in finally, so a failed or thrown update still gives the mic back.
            mic.resume(parked)
        }
    }

    internal fun log(message: String) { Diag.i(TAG, message) }

    /** This handset's locales, as the language the glasses' words are spoken in. */
    private fun language(): String? {
        // Every configured locale is passed in preference order, not only the first.
        val locales = app.resources.configuration.locales
        return MeetLanguage.of((0 until locales.size()).map { locales[it] })
    }

    /** The glasses' microphone, through the SDK's speech session. */
    inner class Mic : GlassesMicStream {
        /**
         * Holds the reason from the last start(); null after a successful open.
         */
        override val refusal: GlassesMicRefusal? get() = refused
        override fun connected() = _status.value.connected

        @Volatile private var session: WKSpeechSession? = null
        @Volatile private var audio: Disposable? = null
        private val decoder = OpusDecoder()

        /** Decoding of the stream, off the SDK's callback thread. */
        val lane = GlassesDecodeLane(decoding, { decoder.reset() }, { log(it) })

        /** Why the last [start] was refused; null when the stream opened. */
        @Volatile private var refused: GlassesMicRefusal? = null

        /** When a command last went to the glasses. */
        @Volatile private var lastCommandAtMs: Long = 0

        /** The glasses themselves refused a stream: the next [stop] also stops it on the glasses. */
        @Volatile internal var stale = false

        /**
         * The result of open() decides both refused and whether the glasses must be told to stop
         * later.
         */
        override fun start(sink: (ShortArray) -> Unit): Boolean {
            val failure = open(sink)
            refused = failure
            if (failure == null) return true
            // A refusal that came from the glasses means they may still hold a stream, so the next
            // stop() also sends a stop request.
            if (failure.byTheGlasses) stale = true
            val detail = "err=${failure.err}${failure.status?.let { " status=$it" } ?: ""}"
            Diag.state(
                TAG,
                (if (failure.byTheGlasses) "the glasses refused the recording stream: "
                else "the recording stream did not open: ") + detail,
            )
            return false
        }

        /**
         * Blocks for up to 3 s waiting for the first packet, so it refuses on the main thread
         * instead.
         */
        private fun open(sink: (ShortArray) -> Unit): GlassesMicRefusal? {
            if (!connected()) return GlassesMicRefusal.notConnected
            if (Looper.myLooper() == Looper.getMainLooper()) return GlassesMicRefusal.mainThread
            val speech = runCatching { kit.speechAiAbility }.getOrNull()
                ?: return GlassesMicRefusal.unsupported
            // May poll for up to SUPPORT_SETTLE_MS after the link came up.
            if (!supportsSpeech(speech)) return GlassesMicRefusal.unsupported

            // Keeps at least 300 ms between this command and the last one sent.
            settle()
            // A record session started from the app; null means none could be opened.
            val opened = speech.session.createAppSession(
                WKSpeechSession.Scene.RECORD,
                WKSpeechSession.Source.DEVICE_CMD,
            )

            // No session: busy if another one is active, else unsupported.
            if (opened == null) {
                // Another active session means the glasses are busy; none means the SDK cannot
                // give one.
                val active = runCatching { speech.session.activeSession() }.getOrNull()
                return if (active != null) GlassesMicRefusal.busy else GlassesMicRefusal.unsupported
            }
            session = opened

            // The latch is released by the first packet, an early error or completion, whichever
            // comes first.
            val starting = CountDownLatch(1)
            val lit = AtomicBoolean(false)
            val ended = AtomicBoolean(false)
            val pastOnset = AtomicBoolean(false)
            val died = AtomicReference<Throwable?>(null)
            var frames = 0
            // Each decode posted below carries the generation opened here, tying it to this
            // stream.
            val generation = lane.open()

            audio = opened.audio()
                .subscribe(
                    { bytes ->
                        if (!lit.getAndSet(true)) starting.countDown()
                        // The sequence starts at 0 for each opened stream and counts packets, not
                        // decoded frames.
                        val sequence = frames++
                        lane.offer(generation, sink) { toPcm(opened.format, bytes, sequence) }
                    },
                    { e ->
                        if (!pastOnset.get()) {
                            died.set(e)
                            starting.countDown()
                        } else {
                            if (reason(e).byTheGlasses) stale = true
                            log("RelayVoice: the glasses' stream broke off: ${e.javaClass.simpleName}")
                        }
                    },
                    { ended.set(true); starting.countDown() },
                )

            lastCommandAtMs = SystemClock.elapsedRealtime()
            // Waits up to 3 s; when it times out, none of the flags are set and the open counts as
            // noAudio.
            starting.await(3_000, TimeUnit.MILLISECONDS)
            // Set after the wait, so errors from here on are break-offs, not refusals.
            pastOnset.set(true)

            val error = died.get()
            // One packet is enough to count as open; otherwise an error gives its reason,
            // completion gives ended, and silence gives noAudio.
            val refusal = if (lit.get()) null else when {
                error != null -> reason(error)
                ended.get() -> GlassesMicRefusal.ended
                else -> GlassesMicRefusal.noAudio
            }
            // A refused open releases the session so the next start begins clean.
            if (refusal != null) releaseSessions()
            return refusal
        }

        /** Speech support can read false for a while after the link comes up; poll it for that long. */
        private fun supportsSpeech(speech: WKSpeechAiAbility): Boolean {
            // Polls every 100 ms until support reads true; for example, if the link came up 1 000
            // ms ago it may keep polling for about 2 000 ms more, or stop at once on disconnect.
            while (true) {
                if (runCatching { speech.isSupport() }.getOrDefault(false)) return true
                if (SystemClock.elapsedRealtime() - connectedAtMs >= SUPPORT_SETTLE_MS || !connected()) return false
                Thread.sleep(100)
            }
        }

        /** Translate an SDK failure into a mic refusal. */
        internal fun reason(e: Throwable): GlassesMicRefusal {
            val sdk = e as? WKSpeechSession.Exception
            // The SDK's error code, when the throwable carries one, the message and the class name
            // go to GlassesMicRefusal.ofSdk.
            return GlassesMicRefusal.ofSdk(sdk?.errorCode, e.message, e.javaClass.simpleName)
        }

        /** Leave at least 300 ms after the last command before the next. */
        private fun settle() {
            // For example, a command 100 ms ago leaves until at 200, so the thread sleeps 200 ms;
            // a command 400 ms ago leaves no wait.
            val until = lastCommandAtMs + 300 - SystemClock.elapsedRealtime()
            if (until > 0) Thread.sleep(until)
        }

        override fun stop() {
            releaseSessions()
            // stale is cleared before the request, so the stop is sent once per refusal.
            if (stale) { stale = false; stopOnGlasses() }
        }

        override fun clear() {
            // Unlike stop(), always sends the stop request, whatever stale was.
            releaseSessions()
            stale = false
            stopOnGlasses()
        }

        /** Release our session and any app session the SDK still holds. */
        private fun releaseSessions() {
            // Recorded before the fields are cleared, so lastCommandAtMs only moves when a session
            // was actually released.
            val closing = session != null
            audio?.dispose(); audio = null
            session?.release(WKSpeechSession.Reason.NONE); session = null
            // Any active session that came from the app is also released, even one this object did
            // not open; other origins are left alone.
            runCatching { kit.speechAiAbility.session.activeSession() }.getOrNull()
                ?.takeIf { it.origin == WKSpeechSession.Origin.APP }
                ?.release(WKSpeechSession.Reason.NONE)
            if (closing) lastCommandAtMs = SystemClock.elapsedRealtime()
            // Closing the lane after the audio subscription is disposed means no new decode is
            // posted into a closed lane.
            lane.close()
        }

        /** Tell the glasses to stop recording and, off the main thread, wait for their answer. */
        private fun stopOnGlasses() {
            // No link or no manager: nothing is sent.
            if (!connected()) return
            val manager = runCatching { kit.rawSDK.abMateManager.repository.deviceCommManager }.getOrNull()
                ?: return

            val resolved = CountDownLatch(1)
            val answered = AtomicBoolean(false)
            val status = AtomicReference<Int?>(null)
            val sent = SystemClock.elapsedRealtime()

            try {
                // The request is the record-state request built with these two byte values; the
                // callback records whether and how the glasses answered.
                manager.sendRequest(
                    AIRecordStateRequest(0.toByte(), 0.toByte()),
                    object : DeviceCommManager.RequestCallback {
                        override fun onComplete(request: Request, result: Any?) {
                            // A numeric result becomes the status; anything else leaves it null
                            // while still counting as answered.
                            status.set((result as? Number)?.toInt())
                            answered.set(true)
                            resolved.countDown()
                        }

                        override fun onTimeout(request: Request) {
                            resolved.countDown()
                        }
                    },
                )
            } catch (e: Exception) {
                Diag.w(TAG, "RelayVoice: the stop for the glasses' stream could not be sent: " +
                    e.javaClass.simpleName, e)
                // If sending throws, the stop is only logged; lastCommandAtMs keeps its old value.
                return
            }
            // Stamped at send so settle() spaces the next open from this command even when no
            // answer is awaited.
            lastCommandAtMs = SystemClock.elapsedRealtime()

            // The answer comes on the main thread; do not wait on it there.
            if (Looper.myLooper() == Looper.getMainLooper()) return

            // Waits up to 2 s for the answer or the timeout callback.
            resolved.await(2_000, TimeUnit.MILLISECONDS)
            lastCommandAtMs = SystemClock.elapsedRealtime()
            // The time from send to answer or give-up; for example, answering 180 ms after send
            // reports ms=180.
            val ms = lastCommandAtMs - sent
            GlassesMicEvents.stopped(answered.get(), status.get(), ms, GlassesEvents.model(_status.value.name))
            log("RelayVoice: stopped whatever stream the glasses held: answered=${answered.get()} status=${status.get()} ms=$ms")
        }

        /** Turn one audio packet into 16-bit PCM: PCM as is, anything else as Opus frames through [decoder]. */
        internal fun toPcm(format: WKSpeechSession.Format, bytes: ByteArray, sequence: Int): List<ShortArray> {
            // PCM passes straight through as little-endian shorts.
            if (format is WKSpeechSession.Format.PCM) return listOf(shorts(bytes))
            // The frame size comes from an Opus format; for any other format it is null and
            // GlassesOpusPackets splits without it.
            val frameSize = (format as? WKSpeechSession.Format.OPUS)?.frameSize
            // Frames the decoder cannot turn into PCM are dropped, so one packet may yield fewer
            // arrays than frames.
            return GlassesOpusPackets.frames(bytes, frameSize)
                .mapNotNull { decoder.toPcm16(AudioFrame(it, sequence, 0L, "opus"))?.let { pcm -> shorts(pcm) } }
        }

        /**
         * Pairs of bytes become one little-endian short; an odd trailing byte is dropped, so 5
         * bytes give 2 samples.
         */
        private fun shorts(data: ByteArray) = ShortArray(data.size / 2).also {
            ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(it)
        }
    }

    /** The glasses' camera: the album shutter, the AI-mode picture, and the work state the glasses push. */
    inner class Shutter : GlassesCamera {
        override fun connected() = _status.value.connected

        /**
         * Guards waiter and assembler, which takePhotoNow(), take() and packet() touch from
         * different threads.
         */
        private val lock = Any()
        private var waiter: ((Result<GlassesPhoto>) -> Unit)? = null
        private var assembler: AIPicAssembler? = null

        /**
         * The SDK's camera calls and observer registration run on the main Looper.
         */
        private val main = Handler(Looper.getMainLooper())
        /**
         * A daemon thread that runs GlassesCallAside's timers; each scheduled task is handed back
         * as a cancel action.
         */
        private val clock: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { task ->
            Thread(task, "relay-glasses-shutter").apply { isDaemon = true }
        }
        /**
         * Lets the camera step a call aside while it asks the glasses, through the stepCallAside
         * hook.
         */
        private val call = GlassesCallAside(stepCallAside, { ms, task ->
            val future = clock.schedule(Runnable { task() }, ms, TimeUnit.MILLISECONDS);
            { future.cancel(false) }
        }, { log(it) })

        /** The manager whose observers are registered. */
        private var watched: Any? = null
        @Volatile private var cameraSink: ((GlassesBLEPhoto.Camera) -> Unit)? = null

        /** True while observers are being registered, so the values they replay are not taken as news. */
        private var registering = false

        /**
         * Written by observers and read from worker threads by ask(), clearOfCall(), stopVideo()
         * and workStateNow().
         */
        @Volatile private var workState: Int? = null

        val lastWorkState: Int? get() = workState

        override fun watchCamera(sink: (GlassesBLEPhoto.Camera) -> Unit) {
            cameraSink = sink
        }

        /** Register for picture packets and work-state pushes, once per manager. */
        fun watch(): Boolean = main.post {
            val manager = runCatching { kit.rawSDK.abMateManager.repository.deviceCommManager }.getOrNull()
            if (manager == null || watched === manager) return@post
            watched = manager
            registering = true
            try {
                // Packets delivered during registration are ignored, so a replayed picture cannot
                // complete a new take.
                manager.aiPicPackage.observeForever { pkg ->
                    if (!registering && pkg != null) packet(pkg)
                }
                // Every non-null state is recorded; workStateMoved() decides whether it is news.
                manager.glassWorkState.observeForever { state ->
                    if (state != null) workStateMoved(state)
                }
            } finally {
                registering = false
            }
        }

        private fun workStateMoved(state: Int) {
            // The state is stored even when it is not reported, so lastWorkState stays current.
            val moved = workState != state
            workState = state
            // Only a real change outside registration reaches cameraSink.
            if (!moved || registering) return
            log("RelayEcho: work state $state")
            cameraSink?.invoke(GlassesBLEPhoto.Camera.ofWorkState(state))
        }

        override fun connect(timeoutMs: Long): Result<Unit> {
            if (connected()) return Result.success(Unit)
            if (letGo()) return Result.failure(AIGlassesStill.notConnected)
            // Works out the blocker from having a pair, the permissions and the adapter being on.
            val blocker = GlassesCameraWords.unreached(
                !pairedName().isNullOrBlank(),
                mayUseBluetooth(),
                bluetoothOn(),
            )
            // Anything but plain "not connected" is not fixed by reaching.
            if (blocker != GlassesCameraWords.Unreached.NotConnected) {
                return Result.failure(GlassesCameraWords.refusal(blocker, language()))
            }

            // start() is posted to the main thread, while this thread waits by polling.
            main.post { start() }
            val until = System.currentTimeMillis() + timeoutMs
            // Polls every CONNECT_POLL_MS (100 ms) until the timeout; the check after the loop
            // covers a connection that came in during the last sleep.
            while (System.currentTimeMillis() < until) {
                if (connected()) return Result.success(Unit)
                Thread.sleep(CONNECT_POLL_MS)
            }
            if (connected()) return Result.success(Unit)
            return Result.failure(GlassesCameraWords.refusal(
                GlassesCameraWords.Unreached.NotConnected, language(),
                "not connected within $timeoutMs ms",
            ))
        }

        /** An album shot: the picture stays on the glasses. */
        override fun tripShutter(): Result<Unit> =
            GlassesEvents.command(GlassesEvents.Command.Shutter) { tripShutterNow() }

        private fun tripShutterNow(): Result<Unit> {
            // Mode 0 is the album shutter; the picture stays on the glasses.
            if (!connected()) return Result.failure(AIGlassesStill.notConnected)
            val manager = runCatching { kit.rawSDK.abMateManager }.getOrNull()
                ?: return Result.failure(AIGlassesStill.noCamera)
            // Ensures the work-state observers are in place, since clearOfCall() and ask() read
            // workState.
            watch()
            // The call is stepped aside before asking; every path below ends it.
            call.begin()
            val refusal = try {
                clearOfCall()
                log("RelayVideo: album shutter")
                ask(manager, 0)
            } catch (e: Throwable) {
                // On a throw the step-aside is ended with 5000 ms and the exception is rethrown.
                call.end(5000L)
                throw e
            }
            // A refusal ends the step-aside with 500 ms, a tripped shutter with 5000 ms.
            call.end(if (refusal != null) 500L else 5000L)
            if (refusal != null) return Result.failure(refusal)
            // cameraSink hears of the shot only after the glasses said yes.
            cameraSink?.invoke(GlassesBLEPhoto.Camera.ShutterTripped)
            return Result.success(Unit)
        }

        /**
         * Ask the glasses' camera to open in [mode], on the main thread, and wait for the answer.
         *
         * @return null when the glasses said yes; otherwise the case-typed words
         */
        private fun ask(manager: ABMateManager, mode: Int): GlassesRefusal? {
            // One latch for the success callback, the failure callback and a throw.
            val done = CountDownLatch(1)
            val status = AtomicReference<Int?>(null)
            val thrown = AtomicReference<Exception?>(null)
            main.post {
                try {
                    // Only the success callback stores a status; the failure callback leaves it
                    // null.
                    manager.turnOnCamera(mode, { status.set(it); done.countDown() }, { done.countDown() })
                } catch (e: Exception) {
                    thrown.set(e)
                    done.countDown()
                }
            }
            // Waits up to 11 s; with no answer the answer is treated as null.
            val answered = done.await(11_000, TimeUnit.MILLISECONDS)
            // A throw from turnOnCamera takes precedence over any answer.
            thrown.get()?.let { return GlassesShutter.threw(mode, it, language()) }
            val answer = if (answered) status.get() else null
            log("RelayCamera: shutter $mode answered ${answer ?: "nothing"}, work state ${workState ?: "unknown"}")
            // Whether the last work state equals 5 is handed to GlassesShutter.refusal with the
            // mode and answer.
            return GlassesShutter.refusal(mode, answer, workState == 5, language())
        }

        /** With a call stepped aside, wait until the glasses' work state allows asking. */
        private fun clearOfCall() {
            // Without a stepped-aside call there is nothing to wait for.
            if (!call.aside) return
            val heardFrom = System.currentTimeMillis()
            // Polls every 100 ms; GlassesShutter.mayAsk decides from the work state and the time
            // since the call stepped aside.
            while (!GlassesShutter.mayAsk(workState, System.currentTimeMillis() - heardFrom)) {
                Thread.sleep(100)
            }
            log("RelayCamera: work state ${workState ?: "unknown"} ${System.currentTimeMillis() - heardFrom} ms after the call stepped aside")
        }

        /** No video is started from the app. */
        override fun startVideo(): Result<Unit> =
            GlassesEvents.command(GlassesEvents.Command.VideoStart) {
                // Always refused, and reported as a VideoStart command.
                Result.failure(GlassesCameraWords.cannotFilmRefusal(
                    language(),
                    "WearKit has no stop-video command; no video is started from the app",
                ))
            }

        /** Nothing to stop, unless the glasses report that they are recording video (state 11). */
        override fun stopVideo(): Result<Unit> =
            GlassesEvents.command(GlassesEvents.Command.VideoStop) {
                // Any state other than 11, including unknown, counts as nothing to stop.
                if (workState != 11) Result.success(Unit)
                else Result.failure(GlassesRefusal(
                    GlassesRefusal.Kind.TransferFailed,
                    GlassesCameraWords.didNotStop(language()),
                    "WearKit has no stop-video command",
                ))
            }

        /** An AI-mode picture, assembled from the packets the glasses send back. */
        override fun takePhoto(): Result<GlassesPhoto> =
            GlassesEvents.command(GlassesEvents.Command.PhotoTake) { takePhotoNow() }

        /**
         * Mode 1 is the AI-mode picture, assembled from the packets that arrive after the glasses
         * said yes.
         */
        private fun takePhotoNow(): Result<GlassesPhoto> {
            if (!connected()) return Result.failure(AIGlassesStill.notConnected)
            val manager = runCatching { kit.rawSDK.abMateManager }.getOrNull()
                ?: return Result.failure(AIGlassesStill.noCamera)
            // One clock for the whole sequence.
            val budgetStartedAt = System.currentTimeMillis()
            val done = CountDownLatch(1)
            var result: Result<GlassesPhoto>? = null
            watch()
            // The waiter is armed before the glasses are asked, so an early packet has somewhere to land.
            synchronized(lock) {
                // Only one AI picture is taken at a time; a second call is refused instead of
                // replacing the waiter.
                if (waiter != null) return Result.failure(AIGlassesStill.alreadyTaking)
                // A fresh assembler per take, so packets from an earlier take cannot mix in.
                assembler = AIPicAssembler()
                waiter = {
                    result = it
                    done.countDown()
                }
            }
            call.begin()
            try {
                clearOfCall()
                log("RelayLook: AI Glasses shutter, AI mode")
                val refusal = ask(manager, 1)
                // A refusal goes through the same waiter, so the latch below is already released
                // and the refusal becomes the result.
                if (refusal != null) take()?.invoke(Result.failure(refusal))

                // Waits for what remains of 30 s since budgetStartedAt; for example, an ask that
                // took 11 000 ms leaves 19 000 ms, and no less than 0.
                if (done.await(maxOf(0L, 30_000L - (System.currentTimeMillis() - budgetStartedAt)), TimeUnit.MILLISECONDS)) {
                    // result is set before the latch is released, so the fallback only covers an
                    // odd path.
                    return result ?: Result.failure(AIGlassesStill.didNotComeThrough("the look ended with no picture"))
                }
                // Clearing the pass on timeout makes packets that come later be logged and
                // dropped.
                take()
                return Result.failure(AIGlassesStill.didNotComeThrough(
                    "the shutter said yes and no AI picture came within 30 s",
                    "no_picture",
                ))
            } catch (e: InterruptedException) {
                take()
                throw e
            } finally {
                // The call step-aside always ends with 500 ms here, whether a picture came or not.
                call.end(500)
            }
        }

        /** Take the pending waiter and clear the pass. */
        private fun take(): ((Result<GlassesPhoto>) -> Unit)? = synchronized(lock) {
            // Handing the waiter out and clearing it under the lock means only one caller ever
            // invokes it.
            val sink = waiter
            waiter = null
            assembler = null
            sink
        }

        /** A picture packet off the glasses — see [takePhoto]. */
        private fun packet(pkg: AIPicPackage) {
            val result: Result<GlassesPhoto> = synchronized(lock) {
                // No assembler means no take is waiting; the packet is only logged.
                val pass = assembler
                if (pass == null) {
                    log("RelayLook: an AI picture packet arrived with no look waiting (status ${pkg.status})")
                    return
                }
                // The assembler returns null until a packet completes or fails the picture.
                pass.take(pkg.status, pkg.picFlow) ?: return
            }
            result.onSuccess { log("RelayLook: AI Glasses picture ${it.data.size} bytes") }
            result.onFailure {
                val refusal = it as? GlassesRefusal
                log("RelayLook: AI Glasses picture refused \u2014 ${refusal?.detail ?: it.message}")
            }
            // Invoked outside the lock; take() returns null if a timeout already cleared the pass,
            // and then the result is dropped.
            take()?.invoke(result)
        }
    }

    companion object {
        /**
         * The poll interval used by Shutter.connect().
         */
        private const val CONNECT_POLL_MS = 100L
        /**
         * How long the paired-name scan in scanFor() runs.
         */
        private const val SCAN_SECONDS = 12
        private const val SDK_TAG = "WK#"
        /**
         * How long after the link comes up Mic.supportsSpeech() keeps polling.
         */
        private const val SUPPORT_SETTLE_MS = 3000L
        private const val TAG = "RelayGlassesSdk"
        private const val USER_ID = "relay"
        /**
         * The longest workStateNow() waits for a fresh reading.
         */
        private const val WORK_STATE_WAIT_MS = 2000L

        /**
         * A health-data manager that holds nothing: Object methods answer, Completable and Single calls fail, the rest
         * return null.
         */
        private fun noHealthData(): DataShareManager {
            // One shared exception for every Completable and Single the proxy returns.
            val reason = UnsupportedOperationException("Relay keeps no health data from the glasses")
            // A dynamic proxy implements DataShareManager, so whatever methods the interface has
            // are covered without listing them.
            return Proxy.newProxyInstance(
                DataShareManager::class.java.classLoader,
                arrayOf(DataShareManager::class.java),
            ) { proxy, method, args ->
                when {
                    // Equality is identity, so the proxy equals only itself.
                    method.name == "equals" -> proxy === args?.firstOrNull()
                    method.name == "hashCode" -> System.identityHashCode(proxy)
                    method.name == "toString" -> "NoHealthData"
                    // Completable and Single calls fail with the reason rather than hanging or
                    // returning null.
                    method.returnType == Completable::class.java -> Completable.error(reason)
                    method.returnType == Single::class.java -> Single.error<Any>(reason)
                    else -> null
                }
            } as DataShareManager
        }
    }
}

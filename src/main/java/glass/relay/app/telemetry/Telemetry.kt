package glass.relay.app.telemetry

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.os.Build
import android.os.Bundle
import android.os.Process
import android.os.SystemClock
import glass.relay.app.BuildConfig
import glass.relay.app.CrashReports
import glass.relay.bridge.diagnostics.AppConsent
import glass.relay.bridge.diagnostics.AppEventAuth
import glass.relay.bridge.diagnostics.AppEventKind
import glass.relay.bridge.diagnostics.AppEventValue
import glass.relay.bridge.diagnostics.AppEvents
import glass.relay.bridge.diagnostics.ConsentAct
import glass.relay.bridge.diagnostics.ConsentHost
import glass.relay.bridge.diagnostics.DiagLog
import glass.relay.bridge.diagnostics.FileTelemetryDisk
import glass.relay.bridge.diagnostics.HitchMeter
import glass.relay.bridge.diagnostics.TelemetryClock
import glass.relay.bridge.diagnostics.TelemetryDevice
import glass.relay.bridge.diagnostics.UrlConnectionAppEventTransport
import java.io.File
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The app's telemetry: the shared event log and what feeds it.
 *
 * [start] runs once from the Application. It starts [events] against [AppEvents.ENDPOINT], keeps
 * the consent record, and follows the activities: the one in front, foreground and background
 * turns, frame metrics and the background delivery job.
 */
object Telemetry {
    /** The event log every screen, tap and fault is recorded in. */
    val events: AppEvents get() = AppEvents.shared

    /** Scroll jank, fed by [FrameWatch] and [TapWatch], reported by [Perf.atBackground]. */
    val hitch = HitchMeter { SystemClock.uptimeMillis() }

    /** The rolling diagnostic log, once [start] has run. */
    @Volatile
    var diagLog: DiagLog? = null
        private set

    private const val DIR = "telemetry"
    // A failed write or upload of the app's own events is logged; it never takes the app down.
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoroutineExceptionHandler { _, e -> Diag.w(DIR, "events failed", e) },
    )

    @Volatile
    private var app: Application? = null
    @Volatile
    private var front: WeakReference<Activity>? = null
    @Volatile
    private var startedActivities = 0
    @Volatile
    private var readyReported = false
    private var auth: suspend () -> AppEventAuth = { AppEventAuth.SignedOut }
    private var refresh: suspend () -> AppEventAuth = { AppEventAuth.SignedOut }

    /** The activity in front, while it is alive. */
    val activity: Activity?
        get() = front?.get()?.takeUnless { it.isFinishing || it.isDestroyed }

    /** Whether one of the app's activities is started. */
    fun isForeground(): Boolean = startedActivities > 0

    /** The user's answer on sharing activity and conversations; needs [start] first. */
    val consent: AppConsent by lazy {
        val context = checkNotNull(app) { "Telemetry.start has not run" }
        AppConsent(
            file = File(File(context.filesDir, DIR), "consent.json"),
            disk = FileTelemetryDisk(),
            clock = TelemetryClock.system,
            transport = UrlConnectionAppEventTransport(),
            host = consentHost,
            auth = { auth() },
            refresh = { refresh() },
            isForeground = ::isForeground,
            language = { Locale.getDefault().language },
        )
    }

    /** What the consent record acts on: the event switch, and the sheet's actions as events. */
    private val consentHost = object : ConsentHost {
        override val install: String get() = events.install ?: ""

        override fun applyActivity(on: Boolean) = events.setOn(on)

        override fun act(act: ConsentAct, which: String?) {
            val name = if (act == ConsentAct.DetailsOpened) "consent.details" else "consent.switch_off"
            events.record(
                AppEventKind.Action,
                name = name,
                fields = which?.let { mapOf("which" to AppEventValue.Id(it)) } ?: emptyMap(),
            )
        }
    }

    /**
     * Starts the event log and follows [application]'s activities. [auth] and [refresh] give the
     * signed-in account's credential for uploads; without them events go up under the install only.
     */
    fun start(
        application: Application,
        auth: suspend () -> AppEventAuth = { AppEventAuth.SignedOut },
        refresh: suspend () -> AppEventAuth = auth,
    ) {
        if (app != null) return
        app = application
        this.auth = auth
        this.refresh = refresh
        val root = File(application.filesDir, DIR)
        diagLog = DiagLog(File(root, "diag.log"))
        val previous = PreviousRun.read(application)
        PreviousRun.remember(application)
        events.start(
            AppEvents.Configuration(
                app = TelemetryDevice.appVersion(BuildConfig.VERSION_NAME),
                build = BuildConfig.VERSION_CODE.toString(),
                os = TelemetryDevice.os(Build.VERSION.RELEASE ?: "", Build.VERSION.SDK_INT),
                device = TelemetryDevice.device(Build.MANUFACTURER ?: "", Build.MODEL ?: ""),
                root = root,
                switchFile = File(root, "switch"),
                transport = UrlConnectionAppEventTransport(),
                auth = auth,
                refresh = refresh,
                launchedInBackground = !launchedInFront(),
                processStartMs = System.currentTimeMillis() - (SystemClock.uptimeMillis() - Process.getStartUptimeMillis()),
                buildId = BuildConfig.BUILD_ID,
                priorExit = { marker -> previous.priorExit(marker, ExitInfoReader.exitOf(application, previous.pid)) },
                consented = { consent.state.value.let { !it.decided || it.activity } },
                launchContext = { DeviceState.launchFields(application) },
            ),
        )
        DeviceState.listenThermal(application, Executors.newSingleThreadExecutor())
        application.registerComponentCallbacks(DeviceState.Trim())
        application.registerActivityLifecycleCallbacks(Lifecycle)
        AppEventsWorker.schedule(application)
    }

    /** Stores the screen in front, so a crash on the next start can name it. */
    fun rememberFront() {
        val context = app ?: return
        events.currentScreen?.let { CrashReports.rememberFront(context, it) }
    }

    /** The first screen of this process is ready: files the launch time once. */
    fun firstScreenReady() {
        if (readyReported) return
        readyReported = true
        Perf.launchReady(SystemClock.uptimeMillis() - Process.getStartUptimeMillis())
    }

    /** Whether this process was started for an activity the user sees. */
    private fun launchedInFront(): Boolean = runCatching {
        val info = ActivityManager.RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(info)
        info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
    }.getOrDefault(true)

    /** Counts started activities: the first one brings the app to the front, the last one takes it behind. */
    private object Lifecycle : Application.ActivityLifecycleCallbacks {
        override fun onActivityStarted(activity: Activity) {
            FrameWatch.attach(activity)
            startedActivities += 1
            if (startedActivities == 1) events.didBecomeActive()
        }

        override fun onActivityResumed(activity: Activity) {
            front = WeakReference(activity)
            Presenters.backInFront()
        }

        override fun onActivityStopped(activity: Activity) {
            FrameWatch.detach(activity)
            startedActivities = (startedActivities - 1).coerceAtLeast(0)
            if (startedActivities == 0) {
                TapWatch.flush()
                app?.let(Perf::atBackground)
                scope.launch { events.didEnterBackground() }
            }
        }

        override fun onActivityDestroyed(activity: Activity) {
            if (front?.get() === activity) front = null
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
        override fun onActivityPaused(activity: Activity) = Unit
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    }
}

package glass.relay.bridge

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import glass.relay.bridge.capture.RestartMode
import glass.relay.bridge.diagnostics.BridgeLog
import glass.relay.bridge.diagnostics.CaptureEvents
import glass.relay.bridge.oem.CaptureWatchdog
import glass.relay.bridge.wake.WakeHost
import glass.relay.bridge.wake.WakePermissions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The foreground service behind Record my day and the wake word: it keeps the app running with
 * the glasses while either is on, shows that it does, and puts [CaptureBus.live] up while Record
 * my day runs. Capture runs only with the wearer's consent; without it the service records
 * nothing and, with nothing else to do, stops.
 */
class RelayCaptureService : Service() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /** What the service reports; the collectors write it and then [publish]. */
    internal val _state: MutableStateFlow<CaptureState> get() = CaptureBus.writable

    private var mode = RestartMode.Nothing
    private var foregroundTypes = -1
    private var beats: Job? = null
    private var wakeWatch: Job? = null
    private var shown: CaptureState? = null

    private val host: WakeHost? get() = application as? WakeHost

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
        // The notice follows the state, whoever changed it.
        scope.launch { CaptureBus.state.collect { publish() } }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val prefs = CapturePreferences(this)
        when (intent?.action) {
            ACTION_STOP -> {
                prefs.captureEnabled = false
                CaptureEvents.stopped("user")
            }
            ACTION_STOP_WAKE -> prefs.wakeWanted = false
        }
        // A service the system brings back has no intent, and no right to the microphone.
        val via = intent?.getStringExtra(EXTRA_VIA) ?: "restart"
        val inFront = intent?.getBooleanExtra(EXTRA_IN_FRONT, false) == true
        // Started as a foreground service, it must show itself even when it goes at once.
        if (!enterForeground(via, inFront)) return START_NOT_STICKY
        settle()
        return if (mode == RestartMode.Nothing) START_NOT_STICKY else START_STICKY
    }

    override fun onDestroy() {
        instance = null
        carriesLocation = false
        beats?.cancel()
        wakeWatch?.cancel()
        if (mode.wake) host?.stopWake()
        mode = RestartMode.Nothing
        CaptureBus.setLive(false)
        _state.value = _state.value.copy(wakeListening = false)
        scope.cancel()
        super.onDestroy()
    }

    /** Shows the notice for the current state. */
    internal fun publish() {
        if (foregroundTypes < 0) return
        val now = _state.value
        if (now == shown) return
        shown = now
        runCatching { NotificationManagerCompat.from(this).notify(NOTICE_ID, notice(now)) }
    }

    /** Runs what the stored switches and consent ask for now, and stops when that is nothing. */
    private fun settle() {
        val prefs = CapturePreferences(this)
        val next = wanted(prefs)
        // The mode is set first: the notice the wake status publishes below already carries its actions.
        val was = mode
        mode = next
        if (next.capture != was.capture) {
            val diagnostics = CaptureDiagnostics(this)
            if (next.capture) {
                diagnostics.noteGaps()
                diagnostics.mark(CaptureWatchdog.Kind.Start)
                beats = scope.launch {
                    while (isActive) {
                        delay(CaptureWatchdog.BEAT_MS)
                        diagnostics.mark(CaptureWatchdog.Kind.Beat)
                    }
                }
            } else {
                beats?.cancel()
                // A stop asked for is no gap; without consent or a switch on, it was asked for.
                diagnostics.mark(CaptureWatchdog.Kind.Stop)
            }
            CaptureBus.setLive(next.capture)
        }
        if (next.wake != was.wake) {
            val host = host
            if (next.wake && host != null) {
                host.startWake()
                wakeWatch = scope.launch { WakeStatusRunner(host, this@RelayCaptureService).run() }
            } else if (!next.wake) {
                wakeWatch?.cancel()
                host?.stopWake()
                _state.value = _state.value.copy(wakeListening = false)
            }
        }
        if (next == RestartMode.Nothing) leave() else publish()
    }

    private fun leave() {
        ServiceCompat_stopForegroundRemove(this)
        foregroundTypes = -1
        carriesLocation = false
        stopSelf()
    }

    /**
     * Enters the foreground with the types this start may hold: the glasses link when Bluetooth
     * may be used, and the microphone and location only when started from the app in front and
     * granted. False, and stopped, when Android refuses.
     */
    private fun enterForeground(via: String, inFront: Boolean): Boolean {
        var types = 0
        var microphone = false
        var location = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || granted(this, Manifest.permission.BLUETOOTH_CONNECT)) {
                types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
            }
            microphone = (inFront || foregroundTypes.has(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)) &&
                granted(this, Manifest.permission.RECORD_AUDIO)
            if (microphone) types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            location = (inFront || carriesLocation) && locationAllowed(this)
            if (location) types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
        }
        val first = foregroundTypes < 0
        try {
            shown = null
            val notice = notice(_state.value)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (types == 0) throw IllegalStateException("no foreground service type is allowed")
                startForeground(NOTICE_ID, notice, types)
            } else {
                startForeground(NOTICE_ID, notice)
            }
        } catch (e: Exception) {
            BridgeLog.w(TAG, "the capture service could not enter the foreground: ${e.javaClass.simpleName}")
            CaptureEvents.startRefused(e)
            foregroundTypes = -1
            stopSelf()
            return false
        }
        if (first || types != foregroundTypes) CaptureEvents.started(via, microphone, location)
        foregroundTypes = types
        carriesLocation = location
        return true
    }

    /** Location became readable: carry it, so it can be read with the phone in a pocket. */
    private fun carryLocation() {
        if (carriesLocation || foregroundTypes < 0) return
        enterForeground("user", inFront = true)
    }

    private fun notice(state: CaptureState): Notification {
        val manager = getSystemService(NotificationManager::class.java)
        manager?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.relay_channel_name), NotificationManager.IMPORTANCE_LOW)
                .apply { description = getString(R.string.relay_channel_description) },
        )
        val title = when {
            state.archiving || state.recording -> R.string.relay_title_recording
            state.wakeListening -> R.string.relay_title_listening
            state.connection == ConnectionState.Connected -> R.string.relay_title_connected
            state.connection == ConnectionState.Connecting -> R.string.relay_title_connecting
            state.connection == ConnectionState.Reconnecting -> R.string.relay_title_reconnecting
            else -> R.string.relay_title_idle
        }
        val builder = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_relay_capture)
            .setContentTitle(getString(title))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
        if (state.connection == ConnectionState.Connected) {
            builder.setContentText(getString(if (state.worn) R.string.relay_detail_default else R.string.relay_detail_not_worn))
        }
        packageManager.getLaunchIntentForPackage(packageName)?.let { open ->
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
        }
        if (mode.capture) builder.addAction(action(ACTION_STOP, R.string.relay_action_stop))
        if (mode.wake) builder.addAction(action(ACTION_STOP_WAKE, R.string.relay_action_stop_listening))
        return builder.build()
    }

    private fun action(action: String, label: Int): Notification.Action =
        Notification.Action.Builder(
            null,
            getString(label),
            PendingIntent.getService(
                this,
                action.hashCode(),
                Intent(this, RelayCaptureService::class.java).setAction(action),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            ),
        ).build()

    companion object {
        private const val TAG = "RelayCapture"
        private const val CHANNEL_ID = "relay.capture"
        private const val NOTICE_ID = 0x7E1C
        private const val ACTION_STOP = "glass.relay.capture.STOP"
        private const val ACTION_STOP_WAKE = "glass.relay.capture.STOP_WAKE"
        private const val EXTRA_VIA = "via"
        private const val EXTRA_IN_FRONT = "inFront"

        @Volatile private var instance: RelayCaptureService? = null

        /** Whether the service holds the location type, so location can be read in the background. */
        @Volatile var carriesLocation: Boolean = false
            private set

        /** Whether the service runs in the foreground. */
        fun isRunning(): Boolean = instance?.let { it.foregroundTypes >= 0 } == true

        /**
         * Switches Record my day on and starts the service, unless consent is not in force: then
         * nothing changes and nothing starts. [inFront] says the app is in front, so the service
         * may hold the microphone. Android may refuse a start from the background; that throws.
         */
        fun start(context: Context, inFront: Boolean = false) {
            val prefs = CapturePreferences(context)
            if (!prefs.consentGranted) {
                BridgeLog.w(TAG, "Record my day not started: no consent")
                return
            }
            prefs.captureEnabled = true
            launch(context, if (inFront) "user" else "receiver", inFront)
        }

        /** Switches Record my day off; the service stays only while the wake word needs it. */
        fun stop(context: Context) {
            CapturePreferences(context).captureEnabled = false
            CaptureEvents.stopped("user")
            instance?.settle()
        }

        /**
         * Lets the wake word listen through the service. False, with nothing started, while the
         * microphone (or, from Android 13, notifications) is not granted, or when Android refuses.
         */
        fun startWake(context: Context): Boolean {
            if (!WakePermissions.canListen(Build.VERSION.SDK_INT) { granted(context, it) }) return false
            val prefs = CapturePreferences(context)
            prefs.wakeWanted = true
            return try {
                launch(context, "wake", inFront = true)
                true
            } catch (e: Exception) {
                prefs.wakeWanted = false
                false
            }
        }

        fun stopWake(context: Context) {
            CapturePreferences(context).wakeWanted = false
            instance?.settle()
        }

        /** Consent was given: a running service starts what it held back. */
        fun consentChanged() {
            instance?.settle()
        }

        fun locationGranted() {
            instance?.carryLocation()
        }

        /** What blocks Record my day: the microphone, the glasses link and, from Android 13, notifications. */
        fun blockingPermissions(context: Context): List<String> {
            val sdk = Build.VERSION.SDK_INT
            val needed = WakePermissions.recording(sdk, glassesPaired = true) +
                if (sdk >= Build.VERSION_CODES.TIRAMISU) listOf(WakePermissions.POST_NOTIFICATIONS) else emptyList()
            return needed.distinct().filterNot { granted(context, it) }
        }

        /** Whether the notice that shows recording can be seen; nothing records without it. */
        fun canShowIndicator(context: Context): Boolean {
            val notices = NotificationManagerCompat.from(context)
            if (!notices.areNotificationsEnabled()) return false
            val channel = context.getSystemService(NotificationManager::class.java)?.getNotificationChannel(CHANNEL_ID)
            return channel == null || channel.importance != NotificationManager.IMPORTANCE_NONE
        }

        /** What the switches and consent ask the service to run. */
        internal fun wanted(prefs: CapturePreferences): RestartMode =
            RestartMode.of(captureEnabled = prefs.captureEnabled && prefs.consentGranted, wakeWanted = prefs.wakeWanted)

        private fun launch(context: Context, via: String, inFront: Boolean) {
            val intent = Intent(context, RelayCaptureService::class.java)
                .putExtra(EXTRA_VIA, via)
                .putExtra(EXTRA_IN_FRONT, inFront)
            try {
                ContextCompat.startForegroundService(context, intent)
            } catch (e: Exception) {
                CaptureEvents.startRefused(e)
                throw e
            }
        }

        private fun granted(context: Context, permission: String): Boolean =
            ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

        private fun locationAllowed(context: Context): Boolean =
            granted(context, Manifest.permission.ACCESS_FINE_LOCATION) || granted(context, Manifest.permission.ACCESS_COARSE_LOCATION)

        private fun Int.has(flag: Int): Boolean = this >= 0 && this and flag != 0
    }
}

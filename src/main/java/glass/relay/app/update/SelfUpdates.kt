package glass.relay.app.update

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.SystemClock
import androidx.activity.ComponentActivity
import glass.relay.app.RelayApplication
import glass.relay.app.telemetry.Diag
import glass.relay.app.telemetry.Telemetry
import glass.relay.app.voice.VoiceService
import glass.relay.bridge.update.SelfUpdate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** Runs self-updates for this install through its [UpdateChannel], when it has one. */
class SelfUpdates(private val app: RelayApplication) {

    private val prefs: SharedPreferences =
        app.getSharedPreferences("relay.self_update", Context.MODE_PRIVATE)

    /**
     * SupervisorJob keeps one failing loop from cancelling the other; IO suits the preference and
     * network work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Decided once, from the installer of record. */
    val kind: SelfUpdate.Channel = SelfUpdate.channel(installerOfRecord(app), true)

    /** Null when this install has no update channel. */
    private val channel: UpdateChannel? =
        if (kind == SelfUpdate.Channel.None) null else updateChannel(app, this)

    /** Asks [SelfUpdate.quiet] with the current voice, archiving and foreground state. */
    fun quiet(): Boolean =
        SelfUpdate.quiet(VoiceService.isRunning(), app.dayRecording.archiving.value, Telemetry.isForeground())

    fun start() {
        val channel = channel ?: return
        Diag.i(TAG, "channel ${kind.name}")
        scope.launch {
            while (true) {
                // Re-asked on every pass, so the wait follows network validation, foreground state
                // and process uptime.
                val lookDelayMs = SelfUpdate.lookDelayMs(
                    networkValidated(),
                    Telemetry.isForeground(),
                    SystemClock.elapsedRealtime() - android.os.Process.getStartElapsedRealtime(),
                )
                // A positive delay only waits and then asks again; zero or less looks now, then
                // sleeps six hours.
                if (lookDelayMs > 0) delay(lookDelayMs) else {
                    lookIfDue()
                    // Six hours.
                    delay(21_600_000L)
                }
            }
        }
        scope.launch {
            while (true) {
                // 300_000 ms, five minutes between quiet moments.
                delay(QUIET_POLL_MS)
                // A failure is logged so polling carries on.
                try { channel.quietMoment() } catch (e: Throwable) { Diag.w(TAG, "quiet moment", e) }
            }
        }
    }

    /** Passes the activity on to the channel. */
    fun attach(activity: ComponentActivity) {
        channel?.attach(activity)
    }

    /** Looks for an update, if one is due, when the app comes into view. */
    fun resumed() {
        if (channel == null) return
        scope.launch { lookIfDue() }
    }

    /** Whether the active network is validated; true when connectivity cannot be asked. */
    private fun networkValidated(): Boolean {
        // No ConnectivityManager counts as validated; no active network or capabilities counts as
        // not validated.
        val cm = app.getSystemService(ConnectivityManager::class.java) ?: return true
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    /** Passed to [SelfUpdate.checkDue] for the first look of this process. */
    @Volatile
    private var firstOfProcess = true
    private val lock = Any()

    /**
     * Called from both the timed loop and resumed(), possibly at the same time.
     */
    private fun lookIfDue() {
        val channel = channel ?: return
        val now = System.currentTimeMillis()
        // Due check and stamp are atomic, so only one concurrent caller goes on to check.
        synchronized(lock) {
            // A stored 0 means never checked.
            val last = prefs.getLong(KEY_LAST_CHECK, 0).takeIf { it > 0 }
            if (!SelfUpdate.checkDue(last, now, firstOfProcess)) return
            firstOfProcess = false
            // Stamped before checking, so a failed check still waits for the next due time.
            prefs.edit().putLong(KEY_LAST_CHECK, now).apply()
        }
        // Outside the lock, so a slow check does not hold up other callers.
        try { channel.check() } catch (e: Throwable) { Diag.w(TAG, "check", e) }
    }

    /** Passes the user's tap on to the channel. */
    fun tapped(activity: Activity) {
        channel?.tapped(activity)
    }

    /** When the user was last asked, persisted; null if never. */
    internal var lastAskedMs: Long?
        get() = prefs.getLong(KEY_ASKED, 0).takeIf { it > 0 }
        set(value) = prefs.edit().putLong(KEY_ASKED, value ?: 0).apply()

    /** Records that the user dismissed the offer, and when. */
    fun dismiss() {
        val now = System.currentTimeMillis()
        prefs.edit().putLong(KEY_DISMISSED, now).apply()
        // Persisted first, so the value read at the next start matches what collectors saw.
        _dismissedAt.value = now
    }

    /** When the offer was last dismissed, if ever. */
    private val _dismissedAt = MutableStateFlow(prefs.getLong(KEY_DISMISSED, 0).takeIf { it > 0 })
    val dismissedAt: StateFlow<Long?> = _dismissedAt.asStateFlow()

    /** Whether the channel is waiting for the user's tap. */
    private val _waitingForTap = MutableStateFlow(false)
    val waitingForTap: StateFlow<Boolean> = _waitingForTap.asStateFlow()

    internal fun setWaitingForTap(waiting: Boolean) { _waitingForTap.value = waiting }

    /** SHA-256 of an update the user refused, persisted. */
    internal var refusedSha: String?
        get() = prefs.getString(KEY_REFUSED, null)
        set(value) = prefs.edit().putString(KEY_REFUSED, value).apply()

    /** Runs [block] on the update scope, logging any failure. */
    internal fun launch(block: suspend () -> Unit) {
        // Failures are logged rather than thrown into the scope.
        scope.launch { try { block() } catch (e: Throwable) { Diag.w(TAG, "update", e) } }
    }

    companion object {
        const val TAG = "RelayUpdate"
        private const val KEY_REFUSED = "refused_sha256"
        private const val KEY_LAST_CHECK = "last_check_ms"
        private const val KEY_ASKED = "play_asked_ms"
        private const val KEY_DISMISSED = "dismissed_ms"
        private const val PREFS = "relay.self_update"
        private const val QUIET_POLL_MS = 300_000L

        /** The update owner of this package; null before API 34 or when it cannot be read. */
        fun updateOwner(context: Context): String? {
            // updateOwnerPackageName needs API 34; any lookup failure maps to null.
            if (Build.VERSION.SDK_INT < 34) return null
            return try {
                context.packageManager.getInstallSourceInfo(context.packageName).updateOwnerPackageName
            } catch (e: Throwable) { null }
        }

        /** The package that installed this app; null when it cannot be read. */
        fun installerOfRecord(context: Context): String? = try {
            // getInstallSourceInfo exists from API 30; older versions use the deprecated getter.
            if (Build.VERSION.SDK_INT >= 30) {
                context.packageManager.getInstallSourceInfo(context.packageName).installingPackageName
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getInstallerPackageName(context.packageName)
            }
        } catch (e: Throwable) { null }

        /** Whether this package has been granted [permission]. */
        fun holds(context: Context, permission: String): Boolean =
            context.packageManager.checkPermission(permission, context.packageName) == PackageManager.PERMISSION_GRANTED
    }
}

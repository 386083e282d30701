package glass.relay.app.glasses

import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothManager
import android.os.Bundle

import glass.relay.app.RelayApplication
import glass.relay.app.RelayPrefs
import glass.relay.app.telemetry.Diag
import glass.relay.bridge.glasses.AIGlassesLink
import glass.relay.bridge.glasses.GlassesReconnect
import glass.relay.bridge.glasses.GlassesReconnector
import glass.relay.bridge.voice.TalkOnThisPhone

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Reaches for the glasses again after they drop, and posts one note when that gives up. */
class GlassesReconnecting(private val app: RelayApplication) {

    /**
     * SupervisorJob keeps the status collector running if another job in this scope fails.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // Reach the glasses by their saved name, only while Talk on this phone holds them.
    internal val reconnector = GlassesReconnector(
        glasses = object : GlassesReconnector.Glasses {
            // Read fresh on every call, so the reconnector always sees the current link.
            override val link get() = app.glasses.status.value.link
            override suspend fun connect(id: String, timeoutMs: Long) =
                app.glasses.reach(timeoutMs)
        },
        wanted = {
            val prefs = RelayPrefs(app)
            val hold = TalkOnThisPhone.holdsGlasses(prefs.talkOnThisPhone)
            if (!hold) null else prefs.glassesName?.takeIf { it.isNotBlank() }
        },
        scope = scope,
        log = { Diag.i(TAG, it) },
        onGaveUp = ::gaveUp,
    )

    // Posts the phone note when the reconnector gives up, if giveUpNotice says one is due.
    private fun gaveUp(front: Boolean) {
        // A null title means no note is due; then afterDrop stays as it was.
        val title = GlassesReconnect.giveUpNotice(afterDrop, front, bluetoothOn())
            ?: return
        // Cleared once a note is posted, so later give-ups pass false until the glasses drop
        // again.
        afterDrop = false
        GlassesNote.post(app, title)
    }

    // Whether Bluetooth is on; taken as on when it can't be read.
    private fun bluetoothOn(): Boolean = try {
        // A missing service or adapter counts as on, like a failed read.
        app.getSystemService(BluetoothManager::class.java)?.adapter?.isEnabled
            ?: true
    } catch (_: Exception) { true }

    // Whether the glasses dropped from a held link since they were last connected.
    @Volatile private var afterDrop = false

    // Is any screen on? Counted per activity start/stop.
    private var screens = 0

    /** Start watching: screens on → keep the glasses; off → let them go. */
    fun watch() {
        // Lifecycle callbacks run on the main thread, which is why screens needs no locking.
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                screens += 1
                if (screens == 1) inFront(true)
            }

            override fun onActivityStopped(activity: Activity) {
                // Floored at zero in case an activity stops without a counted start.
                screens = maxOf(0, screens - 1)
                // A rotation stops and restarts the activity, so it does not count as going to the
                // background.
                if (screens == 0 && !activity.isChangingConfigurations) inFront(false)
            }

            override fun onActivityCreated(a: Activity, b: Bundle?) {}
            override fun onActivityResumed(a: Activity) {}
            override fun onActivityPaused(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, out: Bundle) {}
            override fun onActivityDestroyed(a: Activity) {}
        })
    }

    private fun inFront(front: Boolean) {
        // started is never reset, so the reconnector and the collector start only once.
        if (front && !started) begin()
        app.glasses.inFront(front)
        reconnector.setForeground(front)
    }

    private var started = false

    /**
     * Wake the reconnector and start watching the glasses' link for drops.
     */
    private fun begin() {
        started = true
        reconnector.start()
        scope.launch {
            // Seeded with the current link because the StateFlow replays it first, which must not
            // count as a change.
            var last: AIGlassesLink = app.glasses.status.value.link
            app.glasses.status.collect { status ->
                if (status.link == AIGlassesLink.Connected) {
                    afterDrop = false
                    GlassesNote.takeDown(app)
                }
                // A drop: reach for the glasses again right away.
                if (GlassesReconnect.isDrop(last, status.link)) {
                    afterDrop = true
                    Diag.i(TAG, "RelayScan: the glasses dropped; reaching for them now")
                    reconnector.kick()
                }
                // Updated after the checks so isDrop compares the previous link with the new one.
                last = status.link
            }
        }
    }

    private companion object {
        const val TAG = "RelayScan"
    }
}

package glass.relay.app.voice

import android.content.Context
import android.content.IntentFilter
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import glass.relay.app.telemetry.Diag
import glass.relay.bridge.diagnostics.GlassesEvents
import glass.relay.bridge.diagnostics.GlassesMicEvents
import glass.relay.bridge.diagnostics.GlassesMicEvents.CallRefusal
import glass.relay.bridge.voice.AndroidAudioDevices
import glass.relay.bridge.voice.AudioInputPort
import glass.relay.bridge.voice.HandsFreeRoute
import glass.relay.bridge.voice.MicPortKind
import glass.relay.bridge.voice.MicrophoneAccepted
import glass.relay.bridge.voice.MicrophoneSource

/**
 * Holds the audio route to a headset for the length of a call.
 *
 * [open] waits for the route to come up before returning. If it does not come up, the call
 * does not open and [refusal] says which source is in use instead.
 */
class HeadsetRoute(private val context: Context, private val pairedGlasses: () -> String?) {
    /**
     * The input is null when the routed device is not a source and no hands-free input shares its
     * product name.
     */
    class Opened(val input: AudioDeviceInfo?)

    private val audio: AudioManager = context.getSystemService(AudioManager::class.java)
    private val main = Handler(Looper.getMainLooper())

    @Volatile private var chosen: AudioInputPort? = null
    private var watch: AudioDeviceCallback? = null

    /** The source in use instead, if [open] returned null. */
    @Volatile var refusal: MicrophoneSource? = null
        private set

    /** Called with the source now in use when the chosen headset goes away. */
    @Volatile var onLost: ((MicrophoneSource) -> Unit)? = null

    /** Whether the glasses accept [source]. */
    fun accepts(source: MicrophoneSource) = MicrophoneAccepted.Glasses.accepts(source)

    fun open(): Opened? {
        refusal = null
        val started = SystemClock.elapsedRealtime()
        // Pick the preferred port among the call devices, then find the device behind it.
        val devices = HeadsetDevices.callDevices(audio)
        val wants = devices.map(HeadsetDevices::port).let { HandsFreeRoute.preferred(it, pairedGlasses()) }
        // Ports carry the device id as a string, so the match compares against the id's text form.
        val device = wants?.let { now -> devices.firstOrNull { it.id.toString() == now.id } }

        if (wants == null || device == null) return refuse("no headset is connected", CallRefusal.NoHeadset, started)

        val reachable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val before = audio.communicationDevice
            if (!audio.setCommunicationDevice(device)) {
                return refuse("Android would not put the call on ${wants.name}", CallRefusal.RouteRefused, started)
            }
            // The call is accepted only once the system reports this device as the communication
            // device, not just when the request is accepted. If it never is and another instance
            // holds the route, the route it was on is put back.
            waitFor { audio.communicationDevice?.id == device.id }.also { up ->
                if (!up && before != null && anyHeld()) audio.setCommunicationDevice(before)
            }
        } else {
            // Before Android S there is no per-device routing, so SCO is started and connection is
            // judged by the SCO state broadcast.
            audio.startBluetoothSco()
            audio.isBluetoothScoOn = true
            waitFor { scoConnected() }
        }
        if (!reachable) {
            // Releases anything started above. This instance is not yet in the set of holders, so
            // the route is cleared only if no other instance holds it.
            close()
            return refuse("the link to ${wants.name} did not come up", CallRefusal.LinkDown, started)
        }
        // Set only after the link is up, so the loss watcher and the pre-S fallback never see a
        // port that never connected.
        chosen = wants
        synchronized(held) { held.add(this) }
        watchForLoss()
        // No failure code: nothing failed.
        GlassesMicEvents.callRouted(
            refusal = null,
            ms = SystemClock.elapsedRealtime() - started,
            model = GlassesEvents.model(pairedGlasses()),
        )
        Diag.i(TAG, "call on ${wants.name} (${wants.id})")
        return Opened(inputFor(device))
    }

    /** What would be heard now: the source of [routed] if given, otherwise that of the current route. */
    fun source(routed: AudioDeviceInfo?): MicrophoneSource =
        if (routed != null) HandsFreeRoute.source(HeadsetDevices.port(routed)) else current()

    /**
     * Release this instance's hold on the route. The route itself is cleared only when no
     * other instance still holds it.
     */
    fun close() {
        watch?.let(audio::unregisterAudioDeviceCallback)
        watch = null
        chosen = null
        // Removal and the emptiness check share one lock, so two instances closing together cannot
        // both see the other as still holding.
        val alone = synchronized(held) {
            held.remove(this)
            held.isEmpty()
        }
        if (!alone) {
            Diag.i(TAG, "call kept: another holder has it")
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            audio.clearCommunicationDevice()
        } else {
            audio.isBluetoothScoOn = false
            audio.stopBluetoothSco()
        }
    }

    private fun refuse(why: String, reason: CallRefusal, started: Long): Opened? {
        val fallback = current()
        refusal = fallback
        GlassesMicEvents.callRouted(reason, SystemClock.elapsedRealtime() - started, GlassesEvents.model(pairedGlasses()))
        Diag.w(TAG, "refused — $why; open instead: $fallback")
        return null
    }

    private fun current(): MicrophoneSource = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val device = audio.communicationDevice
        if (device == null) MicrophoneSource.Phone else HandsFreeRoute.source(HeadsetDevices.port(device))
    } else {
        val wants = chosen
        if (wants != null && scoConnected()) HandsFreeRoute.source(wants) else MicrophoneSource.Phone
    }

    /**
     * An input for [device]: the device itself if it is a source, otherwise the hands-free
     * input with the same product name, if any.
     */
    private fun inputFor(device: AudioDeviceInfo): AudioDeviceInfo? {
        if (device.isSource) return device
        val name = device.productName?.toString()
        return audio.getDevices(AudioManager.GET_DEVICES_INPUTS).firstOrNull {
            AndroidAudioDevices.kindOf(it.type) == MicPortKind.HandsFree && it.productName?.toString() == name
        }
    }

    /** Watches for the chosen headset going away and reports the fallback through [onLost]. */
    private fun watchForLoss() {
        watch?.let(audio::unregisterAudioDeviceCallback)
        val listener = object : AudioDeviceCallback() {
            override fun onAudioDevicesRemoved(removed: Array<out AudioDeviceInfo>) {
                // Null after close or an earlier loss, so each loss is reported at most once.
                val port = chosen ?: return
                // Lost only if no device still offers the port we are holding.
                val still = HeadsetDevices.ports(audio)
                if (HandsFreeRoute.stillOffered(port.id, still)) return
                // Cleared before reporting so the fallback reflects the route without this port.
                chosen = null
                val fallback = current()
                Diag.w(TAG, "${port.name} went away; open instead: $fallback")
                onLost?.invoke(fallback)
            }
        }
        watch = listener
        // Callbacks arrive on the main thread.
        audio.registerAudioDeviceCallback(listener, main)
    }

    private fun scoConnected(): Boolean {
        // A null receiver returns the last sticky SCO state broadcast without registering. With no
        // broadcast yet, the state reads as -1 and counts as not connected.
        val state = context.registerReceiver(null, IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED))
        return state?.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1) == AudioManager.SCO_AUDIO_STATE_CONNECTED
    }

    /** Polls [up] until it holds or the timeout passes; blocks the calling thread. */
    private fun waitFor(up: () -> Boolean): Boolean {
        // The condition is checked at most 11 times across 10 sleeps of 250 ms, so the wait is
        // about 2.5 s at worst. On the main thread, that would stall it.
        var waited = 0L
        while (!up()) {
            if (waited >= CONNECT_TIMEOUT_MS) return false
            Thread.sleep(CONNECT_POLL_MS)
            waited += CONNECT_POLL_MS
        }
        return true
    }

    companion object {
        private const val TAG = "RelayCall"

        /** How long to wait for the route to come up, and how often to check. */
        private const val CONNECT_TIMEOUT_MS = 2_500L
        private const val CONNECT_POLL_MS = 250L

        /** Every instance currently holding the route, so the last one out lets go. */
        private val held = mutableSetOf<HeadsetRoute>()

        /** Whether any instance currently holds the route. */
        fun anyHeld(): Boolean = synchronized(held) { held.isNotEmpty() }
    }
}
